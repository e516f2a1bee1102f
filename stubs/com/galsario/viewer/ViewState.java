package com.galsario.viewer;

/**
 * Stand-in for the viewer SDK's view state: the current zoom, and whether a touch lands on
 * something the viewer draws itself (an overlay) rather than on the remote picture.
 */
public class ViewState {
    private final SessionConfig config;

    ViewState(SessionConfig config) {
        this.config = config;
    }

    public boolean consumesTouch(float x, float y) {
        return config.hasOverlays();
    }

    public float getZoom() {
        return config.getZoomState().getScale();
    }
}
