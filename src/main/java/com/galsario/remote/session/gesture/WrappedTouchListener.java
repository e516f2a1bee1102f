package com.galsario.remote.session.gesture;

import android.view.MotionEvent;
import android.view.View;

/**
 * Passes each touch to the wrapped listener. A first finger down starts a new gesture, so slots
 * still marked down from a lost pointer up are cleared first.
 */
public class WrappedTouchListener implements View.OnTouchListener {
    private final View.OnTouchListener listener;

    public WrappedTouchListener(View.OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            TouchTracker.reset();
        }
        return listener.onTouch(v, event);
    }
}
