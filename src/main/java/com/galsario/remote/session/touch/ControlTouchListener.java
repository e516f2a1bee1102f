package com.galsario.remote.session.touch;

import android.content.Context;

import com.galsario.gesture.TouchHandler;
import com.galsario.viewer.SessionConfig;

/**
 * Touch for a controlled session in gesture or trackpad mode. With one-finger pan a drag pans the
 * remote picture, as when watching only; otherwise drags are left to the touch handler's gestures.
 */
public class ControlTouchListener {
    private final boolean oneFingerPan;
    private final SessionConfig config;

    public ControlTouchListener(Context context, int pinchMode, boolean oneFingerPan, SessionConfig config) {
        this.oneFingerPan = oneFingerPan;
        this.config = config;
    }

    public void apply(TouchHandler touchHandler) {
        if (oneFingerPan) {
            new NoControlTouchListener(config).apply(touchHandler);
        }
    }
}
