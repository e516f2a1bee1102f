/*
 * A plain Handler with no added behaviour; its no-argument constructor binds it to the
 * constructing thread's Looper.
 */
package com.galsario.remote.wake;

import android.os.Handler;

public class WakeHandler extends Handler {

    public WakeHandler() {
        super();
    }
}
