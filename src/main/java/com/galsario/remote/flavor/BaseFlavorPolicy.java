/*
 * Default FlavorPolicy that does nothing and reports no capability: not available, no controller,
 * no intent, no exit action. buildLaunchIntent defers to buildIntent, so a subclass that overrides
 * only buildIntent also changes the launch intent.
 */
package com.galsario.remote.flavor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galsario.remote.ActivityTracker;

public class BaseFlavorPolicy implements FlavorPolicy {
    public void prepareActivity(Activity activity) {
        // Do nothing
    }

    public boolean isAvailable(Context context) {
        return false;
    }

    public ActivityTracker getMainController() {
        return null;
    }

    public Intent buildIntent(Context context) {
        return null;
    }

    public Intent buildLaunchIntent(Context context) {
        return buildIntent(context);
    }

    public void exitApp(Context context, boolean clearData) {
        return ;
    }
}
