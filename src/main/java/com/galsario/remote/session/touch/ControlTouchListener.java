package com.galsario.remote.session.touch;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galsario.gesture.TouchHandler;
import com.galsario.remote.session.input.TouchSender;
import com.galsario.viewer.SessionConfig;

/**
 * Touch for a controlled session in gesture or trackpad mode: a tap clicks the remote computer
 * where it lands. With one-finger pan a drag pans the remote picture, as when watching only.
 */
public class ControlTouchListener extends GestureDetector.SimpleOnGestureListener {
    private final boolean oneFingerPan;
    private final NoControlTouchListener pan;

    public ControlTouchListener(Context context, int pinchMode, boolean oneFingerPan, SessionConfig config) {
        this.oneFingerPan = oneFingerPan;
        this.pan = new NoControlTouchListener(config);
    }

    public void apply(TouchHandler touchHandler) {
        touchHandler.setScrollListener(this);
    }

    /**
     * With one-finger pan a drag pans the remote picture; taps still click.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return oneFingerPan && pan.onScroll(e1, e2, distanceX, distanceY);
    }

    /**
     * Claims each touch, so that the rest of its gesture comes here.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        PointF point = new PointF(e.getX(), e.getY());
        TouchSender.getInstance().sendTouch(16, point, 0);
        TouchSender.getInstance().sendTouch(17, point, 0);
        return true;
    }
}
