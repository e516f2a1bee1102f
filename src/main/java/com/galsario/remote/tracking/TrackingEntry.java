package com.galsario.remote.tracking;

/**
 * The usage-statistics record of one finished remote session: its length, how it ended and the
 * average quality it ran with, all as text.
 */
public class TrackingEntry extends TrackingRecord {

    public enum TrackingResult {
        RESULT_NORMAL("0"), RESULT_DROP("1");

        private final String value;

        TrackingResult(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final String[] CONNECTION_KEYS = {"type", "uid", "tag", "session_id", "version", "conn_type"};

    /**
     * A record for the session that the given connection attempt opened, naming the same computer.
     */
    public TrackingEntry(SessionSettings connection) {
        if (connection != null) {
            for (String key : CONNECTION_KEYS) {
                String value = connection.get(key);
                if (value != null) {
                    put(key, value);
                }
            }
        }
    }

    @Override
    String getEvent() {
        return "session";
    }

    public void setDuration(String seconds) {
        put("duration", seconds);
    }

    public void setResult(TrackingResult result) {
        put("result", result.getValue());
    }

    public void setSessionCount(String count) {
        put("session_count", count);
    }

    public void setFpsAvg(String fps) {
        put("fps_avg", fps);
    }

    public void setRttAvg(String rtt) {
        put("rtt_avg", rtt);
    }

    public void setPingAvg(String ping) {
        put("ping_avg", ping);
    }

    public void setBpsAvg(String bps) {
        put("bps_avg", bps);
    }
}
