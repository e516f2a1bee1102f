package com.galsario.remote.session.multitouch;

import android.view.MotionEvent;
import android.view.View;

import com.galsario.viewer.SessionConfig;

/**
 * Multi-touch mode: every touch goes to the remote computer through the wrapped listener, and the
 * picture is drawn again after each, as overlays follow the fingers.
 */
public class RemoteTouchListener implements View.OnTouchListener {
    private final View.OnTouchListener listener;
    private final SessionConfig config;

    public RemoteTouchListener(View.OnTouchListener listener, SessionConfig config) {
        this.listener = listener;
        this.config = config;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = listener.onTouch(v, event);
        config.invalidate();
        return handled;
    }
}
