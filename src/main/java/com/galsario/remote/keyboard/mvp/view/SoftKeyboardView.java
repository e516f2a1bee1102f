package com.galsario.remote.keyboard.mvp.view;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The on-screen keyboard of a session: gives the input method the connection through which typed
 * text reaches the remote computer.
 */
public interface SoftKeyboardView {

    InputConnection createInputConnection(View target, EditorInfo outAttrs);
}
