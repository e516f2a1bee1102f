package com.galsario.viewer;

/**
 * Stand-in for the viewer SDK's view state: the current zoom, and whether a touch lands on
 * something the viewer draws itself rather than on the remote picture.
 */
public class ViewState {
    private final SessionConfig config;

    ViewState(SessionConfig config) {
        this.config = config;
    }

    /**
     * The stand-in's overlays have no area, so every touch goes to the remote picture.
     */
    public boolean consumesTouch(float x, float y) {
        return false;
    }

    public float getZoom() {
        return config.getZoomState().getScale();
    }
}
