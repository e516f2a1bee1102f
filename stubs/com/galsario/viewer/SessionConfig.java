package com.galsario.viewer;

import com.galsario.streaming.ZoomState;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the viewer SDK's view state of one session screen: the zoom and focus of the remote
 * picture and the overlays drawn over it. Touch handlers and the video engine share one instance.
 */
public class SessionConfig {
    private final ZoomState zoomState = new ZoomState();
    private final List<OverlayItem> overlays = new ArrayList<>();
    private final ViewState viewState = new ViewState(this);
    private int invalidations;

    public ViewState getViewState() {
        return viewState;
    }

    public ZoomState getZoomState() {
        return zoomState;
    }

    public void setZoom(float zoom, float centerX, float centerY) {
        zoomState.setScale(zoom, true);
        zoomState.setFocus((int) centerX, (int) centerY, true);
    }

    public synchronized OverlayHandle addOverlay(OverlayItem item) {
        overlays.add(item);
        return new OverlayHandle(item);
    }

    public synchronized void removeOverlay(OverlayHandle handle) {
        if (handle != null) {
            overlays.remove(handle.item);
        }
    }

    /**
     * Asks for the picture to be drawn again; counted, as the stand-in draws nothing itself.
     */
    public void invalidate() {
        invalidations++;
    }
}
