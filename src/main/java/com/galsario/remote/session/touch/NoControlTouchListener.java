package com.galsario.remote.session.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galsario.gesture.TouchHandler;
import com.galsario.streaming.ZoomState;
import com.galsario.viewer.SessionConfig;

/**
 * Touch for a session the user may only watch: a one-finger drag pans the remote picture; nothing
 * goes to the remote computer.
 */
public class NoControlTouchListener extends GestureDetector.SimpleOnGestureListener {
    private final SessionConfig config;

    public NoControlTouchListener(SessionConfig config) {
        this.config = config;
    }

    public void apply(TouchHandler touchHandler) {
        touchHandler.setScrollListener(this);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        ZoomState zoom = config.getZoomState();
        zoom.setFocus(zoom.getFocusX() + (int) distanceX, zoom.getFocusY() + (int) distanceY, false);
        config.invalidate();
        return true;
    }
}
