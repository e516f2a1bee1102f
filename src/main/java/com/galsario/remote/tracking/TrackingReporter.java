package com.galsario.remote.tracking;

import com.galsario.remote.session.TrackingHub;

/**
 * Hands finished usage-statistics records to the tracking service.
 */
public class TrackingReporter {

    public void report(TrackingHub.CasTrackingManager manager, SessionSettings settings) {
        manager.record(settings.getEvent(), settings.snapshot());
    }

    public void report(TrackingHub.CasTrackingManager manager, TrackingEntry entry) {
        manager.record(entry.getEvent(), entry.snapshot());
    }

    public void reportFeedback(TrackingHub.CasTrackingManager manager, FeedbackForm form) {
        manager.record(form.getEvent(), form.snapshot());
    }
}
