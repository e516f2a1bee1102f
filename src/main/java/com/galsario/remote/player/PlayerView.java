/*
 * Hosts the remote session's view and creates its TouchOverlay gesture pad at construction from
 * the resolution mode and session config. Motion and key listeners pass through the xpad wrapper
 * when the device is a gamepad or xpad input is enabled. Text input connections are delegated to a
 * soft keyboard supplied after construction.
 */
package com.galsario.remote.player;

import android.content.Context;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;

import com.galsario.viewer.SessionConfig;
import com.galsario.remote.AnalyticsTracker;
import com.galsario.remote.keyboard.mvp.view.SoftKeyboardView;
import com.galsario.remote.session.touch.TouchOverlay;
import com.galsario.remote.utils.DeviceUtils;
import com.galsario.remote.xpad.input.listener.XpadListenerImpl;
import com.galsario.remote.xpad.input.listener.XpadListenerWrapper;

public class PlayerView extends RelativeLayout {
    private SoftKeyboardView softKeyboard;
    /**
     * Wrapper applied to incoming listeners. The gamepad-or-xpad check runs when a listener is
     * set, so a later change to that setting affects only listeners set afterwards.
     */
    private XpadListenerWrapper xpadHandler = new XpadListenerImpl();
    private final TouchOverlay gesturePad;

    public PlayerView(Context context, int resolutionMode, SessionConfig config) {
        super(context);
        gesturePad = new TouchOverlay(this, resolutionMode, config);
    }

    @Override
    public void setOnGenericMotionListener(final OnGenericMotionListener l) {
        boolean isExternalInput = DeviceUtils.isGamepadDevice() || AnalyticsTracker.getInstance().isXpadEnabled();
        super.setOnGenericMotionListener(isExternalInput ? xpadHandler.wrap(l) : l);
    }

    @Override
    public void setOnKeyListener(final OnKeyListener l) {
        super.setOnKeyListener(DeviceUtils.isGamepadDevice() || AnalyticsTracker.getInstance().isXpadEnabled() ? xpadHandler.wrap(l) : l);
    }

    /**
     * setSoftkeyboard must be called before the system asks for an input connection, since
     * softKeyboard starts out null.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return softKeyboard.createInputConnection(this, outAttrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                return super.dispatchTouchEvent(ev);
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    public void setSoftkeyboard(SoftKeyboardView softKeyboard) {
        this.softKeyboard = softKeyboard;
    }

    public TouchOverlay getGesturePad() {
        return gesturePad;
    }
}
