package com.galsario.video;

/**
 * Stand-in for the video SDK's decoder event callback.
 */
public interface FrameListener {
    void onVideoEvent(String message);
}
