package com.galsario.remote;

import android.app.Activity;

/**
 * Told about the main activity and about each user event, so that the app can react when it has
 * stayed in the background too long.
 */
public interface ActivityTracker {

    void onActivityAttached(Activity activity);

    void onEvent();
}
