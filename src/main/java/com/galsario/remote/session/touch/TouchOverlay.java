/*
 * Places a full-size view first among a container's children and gives it a touch listener built
 * from the current touch settings. Setters record settings and return this for chaining, and
 * apply() turns them into a TouchConfig. It replaces the listener only when that config differs
 * from the last one applied. setEnabled also adds or removes an overlay item on the session at
 * once, and getTouchListener lets other views forward their events into the overlay view.
 */
package com.galsario.remote.session.touch;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galsario.remote.session.builder.TouchConfig;
import com.galsario.remote.session.gesture.TouchTracker;
import com.galsario.remote.session.gesture.WrappedTouchListener;
import com.galsario.remote.utils.ObjectEquality;
import com.galsario.viewer.OverlayHandle;
import com.galsario.viewer.OverlayItem;
import com.galsario.viewer.SessionConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TouchOverlay {
    private static final Logger logger = LoggerFactory.getLogger("ST-View");

    private final SessionConfig remoteSession;
    private final Context context;
    private final View overlayView;
    private boolean enabled = false;
    private boolean noControl = false;
    private boolean oneFingerPan;
    private boolean remotePinch = false;
    private int serverType;
    private OverlayHandle sessionView;
    /**
     * Last config applied; apply compares against it so the listener is not rebuilt needlessly.
     */
    private TouchConfig lastParams;

    public TouchOverlay(RelativeLayout viewContainer, int serverType,
                        final SessionConfig remoteSession) {
        this.remoteSession = remoteSession;
        context = viewContainer.getContext();
        overlayView = new View(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Index 0 puts the overlay first in the container's child order, so views added later draw
        // above it and receive touches first.
        viewContainer.addView(overlayView, 0, layoutParams);

        // The tracker is reset before the first listener is installed.
        TouchTracker.reset();
        // The constructor applies once, so a listener exists from the start; later setter calls
        // have no effect on it until apply runs again.
        setServerType(serverType).apply();
    }

    private void setTouchListener(View.OnTouchListener onTouchListener) {
        overlayView.setOnTouchListener(new WrappedTouchListener(onTouchListener));
    }

    public TouchOverlay setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            // Unlike the other setters, this acts at once: the overlay item is added or removed
            // and the session redrawn. The multi-touch flag in the listener still waits for apply.
            this.enabled = enabled;

            if (enabled) {
                sessionView = remoteSession.addOverlay(new OverlayItem());
            } else if (sessionView != null) {
                remoteSession.removeOverlay(sessionView);
            }
            remoteSession.invalidate();
        }
        return this;
    }

    public TouchOverlay setNoControl(boolean noControl) {
        if (this.noControl != noControl) {
            logger.trace("noControl:{}", noControl);
            this.noControl = noControl;
        }
        return this;
    }

    public TouchOverlay setOneFingerPan(boolean oneFingerPan) {
        if (this.oneFingerPan != oneFingerPan) {
            logger.trace("oneFingerPan:{}", oneFingerPan);
            this.oneFingerPan = oneFingerPan;
        }
        return this;
    }

    public TouchOverlay setRemotePinch(boolean remotePinch) {
        if (this.remotePinch != remotePinch) {
            logger.trace("remotePinch:{}", remotePinch);
            this.remotePinch = remotePinch;
        }
        return this;
    }

    public TouchOverlay setServerType(int serverType) {
        if (this.serverType != serverType) {
            logger.trace("serverType:{}", serverType);
            this.serverType = serverType;
        }
        return this;
    }

    public void apply() {
        TouchConfig currentParams = new TouchConfig()
                .setMultiTouch(enabled)
                .setNoControl(noControl)
                .setOneFingerPan(oneFingerPan)
                .setRemotePinch(remotePinch)
                .setPinchMode(serverType)
                .setRemoteConfig(remoteSession);
        // When the new config equals the last one, for example after setting a value to what it
        // already was, the existing listener is kept.
        if (!ObjectEquality.areEqual(currentParams, lastParams)) {
            setTouchListener(currentParams.createTouchListener(context));
            lastParams = currentParams;
        }
    }

    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    /**
     * Forwarding through dispatchTouchEvent runs the overlay's installed listener on events that
     * another view received, and it always reports them consumed.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            overlayView.dispatchTouchEvent(event);
            return true;
        }
    };

    public void setMargin(int pos, int value) {
        // Params are new on each call, so only the given edge's margin survives: setting TOP
        // clears an earlier bottom margin, and other gravity values leave both margins at 0.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        switch (pos) {
            case Gravity.TOP:
                lp.topMargin = value;
                break;
            case Gravity.BOTTOM:
                lp.bottomMargin = value;
                break;
        }

        overlayView.setLayoutParams(lp);
    }
}
