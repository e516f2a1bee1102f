package com.galsario.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the gesture SDK's touch handler: it takes every touch on the session view and
 * passes each gesture (down, tap, scroll, long press, fling) to its listener, as far as gestures
 * are enabled.
 */
public class TouchHandler implements View.OnTouchListener {
    private final GestureDetector detector;
    private boolean gesturesEnabled;
    private boolean doubleTapEnabled;
    private boolean scaleEnabled;
    private GestureDetector.OnGestureListener scrollListener;

    public TouchHandler(Context context) {
        detector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                GestureDetector.OnGestureListener listener = scrollListener;
                return listener == null || listener.onDown(e);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                GestureDetector.OnGestureListener listener = scrollListener;
                if (listener != null) {
                    listener.onShowPress(e);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GestureDetector.OnGestureListener listener = scrollListener;
                return listener != null && listener.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                GestureDetector.OnGestureListener listener = scrollListener;
                return listener != null && listener.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                GestureDetector.OnGestureListener listener = scrollListener;
                if (listener != null) {
                    listener.onLongPress(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                GestureDetector.OnGestureListener listener = scrollListener;
                return listener != null && listener.onFling(e1, e2, velocityX, velocityY);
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
