/*
 * Holds touch settings for a remote session view and turns them into the touch listener to
 * install. Multi-touch without one-finger pan yields a gesture-based remote listener, and every
 * other combination yields a configured TouchHandler. Setters return this so settings can be
 * chained. equals and hashCode cover all six settings, so two configs with the same values compare
 * equal.
 */
package com.galsario.remote.session.builder;

import android.content.Context;
import android.view.View;

import com.galsario.viewer.SessionConfig;
import com.galsario.gesture.TouchHandler;
import com.galsario.remote.session.multitouch.RemoteTouchListener;
import com.galsario.remote.session.touch.ControlTouchListener;
import com.galsario.remote.session.touch.GestureTouchListener;
import com.galsario.remote.session.touch.NoControlTouchListener;
import com.galsario.remote.utils.ObjectEquality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TouchConfig {
    private final Logger log = LoggerFactory.getLogger("ST-Touch");

    private boolean multiTouch = false;
    /**
     * The defaults give a single-touch, no-control handler until the setters change them.
     */
    private boolean noControl = true;
    private int pinchMode;
    private boolean oneFingerPan;
    private boolean remotePinch;
    private SessionConfig remoteConfig;

    public TouchConfig() {
    }

    public TouchConfig setRemoteConfig(SessionConfig sessionConfig) {
        remoteConfig = sessionConfig;
        return this;
    }

    public TouchConfig setMultiTouch(boolean multiTouch) {
        this.multiTouch = multiTouch;
        return this;
    }

    public TouchConfig setNoControl(boolean noControl) {
        this.noControl = noControl;
        return this;
    }

    public TouchConfig setPinchMode(int pinchMode) {
        this.pinchMode = pinchMode;
        return this;
    }

    public TouchConfig setOneFingerPan(boolean oneFingerPan) {
        this.oneFingerPan = oneFingerPan;
        return this;
    }

    public TouchConfig setRemotePinch(boolean remotePinch) {
        this.remotePinch = remotePinch;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TouchConfig touchConfig = (TouchConfig) o;
        return pinchMode == touchConfig.pinchMode
                && multiTouch == touchConfig.multiTouch
                && noControl == touchConfig.noControl
                && oneFingerPan == touchConfig.oneFingerPan
                && remotePinch == touchConfig.remotePinch
                && ObjectEquality.areEqual(remoteConfig, touchConfig.remoteConfig);
    }

    @Override
    public int hashCode() {
        return ObjectEquality.hashAll(
                pinchMode,
                multiTouch,
                noControl,
                oneFingerPan,
                remotePinch,
                remoteConfig
        );
    }

    public View.OnTouchListener createTouchListener(Context context) {
        log.trace("noControl:{}, multiTouch:{}, oneFingerPan:{}, remotePinch:{}",
                noControl,
                multiTouch,
                oneFingerPan,
                remotePinch
        );
        // oneFingerPan overrides multiTouch: with both true, the else branch builds a TouchHandler
        // instead. remotePinch is used only in this branch.
        if (multiTouch && !oneFingerPan) {
            return new RemoteTouchListener(new GestureTouchListener(
                    context,
                    remoteConfig,
                    remotePinch
            ), remoteConfig);
        } else { // touch listener
            // Gestures and scaling are enabled and double tap disabled before either listener
            // applies its own settings to the handler.
            TouchHandler touchHandler = new TouchHandler(context);
            touchHandler.setGesturesEnabled(true);
            touchHandler.setDoubleTapEnabled(false);
            touchHandler.setScaleEnabled(true);

            if (noControl) {
                // The scroll listener is cleared after apply, so any scroll listener that apply
                // set is removed in no-control mode.
                new NoControlTouchListener(remoteConfig).apply(touchHandler);
                touchHandler.setScrollListener(null);
                return touchHandler;
            } else {
                // pinchMode and oneFingerPan are used only by this control listener.
                new ControlTouchListener(context,
                        pinchMode,
                        oneFingerPan,
                        remoteConfig
                ).apply(touchHandler);
                return touchHandler;
            }
        }

    }

}
