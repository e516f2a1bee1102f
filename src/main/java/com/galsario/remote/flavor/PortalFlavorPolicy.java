/*
 * Portal flavor policy. Its intent opens PortalCachattoActivity, and launching starts the exit
 * task instead of returning an intent. Its main controller is a BackgroundTimeout, created lazily
 * and shared by later calls.
 */
package com.galsario.remote.flavor;

import android.content.Context;
import android.content.Intent;

import com.galsario.remote.ActivityTracker;
import com.galsario.remote.CachattoExitActivity;
import com.galsario.remote.PortalCachattoActivity;
import com.galsario.remote.timeout.BackgroundTimeout;

public class PortalFlavorPolicy extends BaseFlavorPolicy {

    private ActivityTracker controller;

    PortalFlavorPolicy() {
        // Do nothing
    }
    
    @Override
    public Intent buildIntent(Context context) {
        return new Intent(context, PortalCachattoActivity.class);
    }

    @Override
    public Intent buildLaunchIntent(Context context) {
        // Gives callers no launch intent (null); the app goes through the exit task instead,
        // without clearing data.
        exitApp(context, false);
        return null;
    }

    @Override
    public void exitApp(Context context, boolean clearData) {
        CachattoExitActivity.startExitTask(context, clearData);
    }

    @Override
    public synchronized ActivityTracker getMainController() {
        if (controller == null) {
            controller = new BackgroundTimeout();
        }
        return controller;
    }
}
