package com.galsario.remote.session;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Locks the activity to the orientation it shows now, or lets the sensor choose again.
 */
public class OrientationController {
    private final Activity activity;

    public OrientationController(Activity activity) {
        this.activity = activity;
    }

    public void lock() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void unlock() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
