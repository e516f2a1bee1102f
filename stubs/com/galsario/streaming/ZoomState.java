package com.galsario.streaming;

/**
 * Stand-in for the streaming SDK's zoom of the remote picture: scale (1 = fit) and focus point in
 * view pixels.
 */
public class ZoomState {
    private float scale = 1f;
    private int focusX;
    private int focusY;

    public synchronized float getScale() {
        return scale;
    }

    public synchronized int getFocusX() {
        return focusX;
    }

    public synchronized int getFocusY() {
        return focusY;
    }

    public synchronized void setScale(float scale, boolean animate) {
        this.scale = scale;
    }

    public synchronized void setFocus(int x, int y, boolean animate) {
        focusX = x;
        focusY = y;
    }
}
