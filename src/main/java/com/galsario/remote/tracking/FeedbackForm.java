package com.galsario.remote.tracking;

/**
 * The user's ratings from the feedback screen.
 */
public class FeedbackForm extends TrackingRecord {

    @Override
    String getEvent() {
        return "feedback";
    }

    public void setOverallLevel(String level) {
        put("overall", level);
    }

    public void setUiLevel(String level) {
        put("ui", level);
    }

    public void setVideoQualityLevel(String level) {
        put("video_quality", level);
    }

    public void setRemoteControlLevel(String level) {
        put("remote_control", level);
    }
}
