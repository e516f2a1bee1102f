package com.galsario.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the gesture SDK's touch handler: it takes every touch on the session view and
 * passes scrolls to its scroll listener, as far as gestures are enabled.
 */
public class TouchHandler implements View.OnTouchListener {
    private final GestureDetector detector;
    private boolean gesturesEnabled;
    private boolean doubleTapEnabled;
    private boolean scaleEnabled;
    private GestureDetector.OnGestureListener scrollListener;

    public TouchHandler(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                GestureDetector.OnGestureListener listener = scrollListener;
                return listener != null && listener.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setScrollListener(GestureDetector.OnGestureListener listener) {
        scrollListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gesturesEnabled && detector.onTouchEvent(event);
    }
}
