package com.galsario.touch.gesture;

/**
 * Stand-in for the touch SDK's gesture kinds.
 */
public enum GestureType {
    UNKNOWN, ZOOM, UP, DOWN, LEFT, RIGHT
}
