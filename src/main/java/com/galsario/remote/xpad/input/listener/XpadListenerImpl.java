package com.galsario.remote.xpad.input.listener;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Game pad events still reach the wrapped listener, but always count as handled, so a pad button
 * that Android maps to BACK or to focus moves never leaves or scrolls the session screen.
 */
public class XpadListenerImpl implements XpadListenerWrapper {

    @Override
    public View.OnGenericMotionListener wrap(final View.OnGenericMotionListener listener) {
        return new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                boolean handled = listener != null && listener.onGenericMotion(v, event);
                return handled || isFromPad(event);
            }
        };
    }

    @Override
    public View.OnKeyListener wrap(final View.OnKeyListener listener) {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = listener != null && listener.onKey(v, keyCode, event);
                return handled || isFromPad(event);
            }
        };
    }

    private static boolean isFromPad(InputEvent event) {
        int source = event.getSource();
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }
}
