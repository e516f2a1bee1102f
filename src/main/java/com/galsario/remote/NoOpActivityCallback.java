/*
 * ActivityTracker whose callbacks do nothing, for places that need a tracker.
 */
package com.galsario.remote;

import android.app.Activity;

public class NoOpActivityCallback implements ActivityTracker {

    @Override
    public void onActivityAttached(Activity trackItem) {
    }

    @Override
    public void onEvent() {
    }

}
