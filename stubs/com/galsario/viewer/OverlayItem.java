package com.galsario.viewer;

/**
 * Stand-in for the viewer SDK's overlay: something drawn over the remote picture.
 */
public class OverlayItem {
}
