package com.galsario.viewer;

/**
 * Stand-in for the viewer SDK's handle of an added overlay, used to remove it again.
 */
public class OverlayHandle {
    final OverlayItem item;

    OverlayHandle(OverlayItem item) {
        this.item = item;
    }
}
