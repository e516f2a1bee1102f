package com.galsario.touch.gesture;

import android.view.MotionEvent;

/**
 * Stand-in for the touch SDK's pinch-zoom callback.
 */
public interface ZoomListener {
    void onZoomStart(MotionEvent event);

    void onZoom(MotionEvent event, float scale);

    void onZoomEnd(MotionEvent event);
}
