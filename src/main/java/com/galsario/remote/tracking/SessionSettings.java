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

    public SessionSettings setSessionId(String sessionId) {
        put("session_id", sessionId);
        return this;
    }

    public SessionSettings setUid(String uid) {
        put("uid", uid);
        return this;
    }

    public SessionSettings setTag(String tag) {
        put("tag", tag);
        return this;
    }

    public SessionSettings setAppType(String appType) {
        put("app_type", appType);
        return this;
    }

    public SessionSettings setSrsCode(String srsCode) {
        put("srs_code", srsCode);
        return this;
    }

    public SessionSettings setSrsType(ConnTypes.SrsType srsType) {
        put("srs_type", srsType != null ? srsType.getValue() : null);
        return this;
    }

    public SessionSettings setDisplayName(String displayName) {
        put("display_name", displayName);
        return this;
    }

    public SessionSettings setHost(String host) {
        put("host", host);
        return this;
    }

    public SessionSettings setRelayIp(String relayIp) {
        put("relay_ip", relayIp);
        return this;
    }

    public SessionSettings setPublicIp(String publicIp) {
        put("public_ip", publicIp);
        return this;
    }

    public String getVersion() {
        return get("version");
    }

    public SessionSettings setVersion(String version) {
        put("version", version);
        return this;
    }

    public SessionSettings setPhase(TrackingPhase phase) {
        put("phase", phase != null ? phase.name() : null);
        return this;
    }

    /**
     * The key of the connection kind, null until one is set.
     */
    public String getConnType() {
        return get("conn_type");
    }

    public SessionSettings setConnType(ConnTypes.ConnType connType) {
        put("conn_type", connType != null ? connType.getKey() : null);
        return this;
    }

    public SessionSettings setResult(TrackingCode code) {
        put("result", code != null ? code.getValue() : null);
        return this;
    }

    public SessionSettings setErrorDetail(String detail) {
        put("error_detail", detail);
        return this;
    }

    public String getStartTime() {
        return get("start_time");
    }

    public SessionSettings setStartTime(String time) {
        put("start_time", time);
        return this;
    }

    public SessionSettings setEndTime(String time) {
        put("end_time", time);
        return this;
    }

    public SessionSettings setConnectedTime(String time) {
        put("connected_time", time);
        return this;
    }

    public SessionSettings setFirstScreenTime(String time) {
        put("first_screen_time", time);
        return this;
    }

    public SessionSettings setFirstScreenDuration(String duration) {
        put("first_screen_duration", duration);
        return this;
    }

    /**
     * Time spent asking the cloud for the connection (0 until set).
     */
    public long getDuration() {
        return getLong("duration");
    }

    public SessionSettings setDuration(String duration) {
        put("duration", duration);
        return this;
    }

    /**
     * Time spent checking the relay (0 until set).
     */
    public long getLastDuration() {
        return getLong("relay_duration");
    }

    public SessionSettings setLastDuration(String duration) {
        put("relay_duration", duration);
        return this;
    }

    /**
     * Time spent authenticating with the computer (0 until set).
     */
    public long getTotalTime() {
        return getLong("auth_duration");
    }

    public SessionSettings setTotalTime(String duration) {
        put("auth_duration", duration);
        return this;
    }

    public SessionSettings setErrorCode(String code) {
        put("error_code", code);
        return this;
    }

    public SessionSettings setRetryCount(String count) {
        put("retry_count", count);
        return this;
    }

    public SessionSettings setLocalIp(String localIp) {
        put("local_ip", localIp);
        return this;
    }

    public SessionSettings setPeerAddr(String peerAddr) {
        put("peer_addr", peerAddr);
        return this;
    }

    public SessionSettings setStatus(String status) {
        put("status", status);
        return this;
    }

    public SessionSettings setStep(String step) {
        put("step", step);
        return this;
    }

    public SessionSettings setExtra(String extra) {
        put("extra", extra);
        return this;
    }

    /**
     * When the attempt began, kept apart from each phase's start time.
     */
    public String getBeginTime() {
        return get("begin_time");
    }

    public SessionSettings setBeginTime(String time) {
        put("begin_time", time);
        return this;
    }
}
