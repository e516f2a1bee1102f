/*
 * Closes the app after a period of inactivity. Each time an activity attaches, an IdleMonitor
 * countdown is started, and onEvent resets it. On timeout the countdown is stopped and discarded,
 * the portal flavor policy's exitApp runs for the activity that created the countdown, and that
 * activity is finished.
 */
package com.galsario.remote.timeout;

import android.app.Activity;

import com.galsario.remote.NoOpActivityCallback;
import com.galsario.remote.flavor.FlavorPolicyBuilder;
import com.galsario.remote.flavor.PortalFlavorPolicy;
import com.galsario.remote.idle.CountdownTimer;
import com.galsario.remote.idle.IdleMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundTimeout extends NoOpActivityCallback {
    private final Logger logger = LoggerFactory.getLogger("ST-Main");

    /**
     * 1000 * 60 * 30 = 1,800,000 ms.
     */
    private final int timeoutMillis = 1000 * 60 * 30; // 30mins
    private CountdownTimer countdown;

    @Override
    public void onActivityAttached(final Activity activity) {

        if (countdown == null) {
            countdown = new IdleMonitor().setListener(new CountdownTimer.CountdownListener() {
                @Override
                public void onIdle() {

                }

                @Override
                public void onTimeout() {
                    logger.info("Finish/Terminate client in few minutes in background if user doesn't come back");
                    countdown.stop();
                    // Cleared so that the next attach builds a new countdown bound to that
                    // activity.
                    countdown = null;
                    FlavorPolicyBuilder.create(PortalFlavorPolicy.class).exitApp(activity,true);
                    activity.finish();
                }

                @Override
                public void onActive() {

                }
            });
        }
        // Called on every attach, not only the first, always with the full timeout.
        countdown.start(timeoutMillis,0);
    }

    @Override
    public void onEvent() {
        CountdownTimer countdown = this.countdown;
        if (countdown != null) {
            countdown.reset();
        }
    }
}
