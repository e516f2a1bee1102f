package com.galsario.remote.tracking;

/**
 * The usage-statistics record of one attempt to connect to a computer: filled in phase by phase
 * while the session is built, and reported when it fails or when the first screen shows. Times are
 * milliseconds since the epoch and durations milliseconds, both as text.
 */
public class SessionSettings extends TrackingRecord {

    public enum TrackingCode {
        RESULT_SUCSSESS("0"),
        RESULT_ERROR_API_WO_RESCODE("1"),
        RESULT_ERROR_API_W_RESCODE("2"),
        RESULT_ERROR_PROBE_ONLINE("3"),
        RESULT_ERROR_PROBE_OFFLINE("4"),
        RESULT_ERROR_SOCKET_SSL("5"),
        RESULT_ERROR_STREAMER_REJECT("6"),
        RESULT_ERROR_STREAMER_FEAT_NOT_SUPPORT("7");

        private final String value;

        TrackingCode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum TrackingPhase {
        PHASE_INIT, PHASE_HANDSHAKE, PHASE_CMDRELAY, PHASE_REMOTE
    }

    @Override
    String getEvent() {
        return "connect";
    }

    public SessionSettings setTypeCode(String typeCode) {
        put("type", typeCode);
        return this;
    }

    public void setSessionId(String sessionId) {
        put("session_id", sessionId);
    }

    public void setUid(String uid) {
        put("uid", uid);
    }

    public void setTag(String tag) {
        put("tag", tag);
    }

    public void setAppType(String appType) {
        put("app_type", appType);
    }

    public void setSrsCode(String srsCode) {
        put("srs_code", srsCode);
    }

    public void setSrsType(ConnTypes.SrsType srsType) {
        put("srs_type", srsType.getValue());
    }

    public void setDisplayName(String displayName) {
        put("display_name", displayName);
    }

    public void setHost(String host) {
        put("host", host);
    }

    public void setRelayIp(String relayIp) {
        put("relay_ip", relayIp);
    }

    public void setPublicIp(String publicIp) {
        put("public_ip", publicIp);
    }

    public String getVersion() {
        return get("version");
    }

    public void setVersion(String version) {
        put("version", version);
    }

    public void setPhase(TrackingPhase phase) {
        put("phase", phase.name());
    }

    /**
     * The key of the connection kind, null until one is set.
     */
    public String getConnType() {
        return get("conn_type");
    }

    public void setConnType(ConnTypes.ConnType connType) {
        put("conn_type", connType.getKey());
    }

    public void setResult(TrackingCode code) {
        put("result", code.getValue());
    }

    public void setErrorDetail(String detail) {
        put("error_detail", detail);
    }

    public String getStartTime() {
        return get("start_time");
    }

    public void setStartTime(String time) {
        put("start_time", time);
    }

    public void setEndTime(String time) {
        put("end_time", time);
    }

    public void setConnectedTime(String time) {
        put("connected_time", time);
    }

    public void setFirstScreenTime(String time) {
        put("first_screen_time", time);
    }

    public void setFirstScreenDuration(String duration) {
        put("first_screen_duration", duration);
    }

    /**
     * Time spent asking the cloud for the connection (0 until set).
     */
    public long getDuration() {
        return getLong("duration");
    }

    public void setDuration(String duration) {
        put("duration", duration);
    }

    /**
     * Time spent checking the relay (0 until set).
     */
    public long getLastDuration() {
        return getLong("relay_duration");
    }

    public void setLastDuration(String duration) {
        put("relay_duration", duration);
    }

    /**
     * Time spent authenticating with the computer (0 until set).
     */
    public long getTotalTime() {
        return getLong("auth_duration");
    }

    public void setTotalTime(String duration) {
        put("auth_duration", duration);
    }
}
