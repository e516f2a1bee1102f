package com.galsario.remote.xpad.input.listener;

import android.view.View;

/**
 * Wraps a view's key and motion listeners for input from a game pad.
 */
public interface XpadListenerWrapper {

    View.OnGenericMotionListener wrap(View.OnGenericMotionListener listener);

    View.OnKeyListener wrap(View.OnKeyListener listener);
}
