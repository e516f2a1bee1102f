package com.galsario.video;

/**
 * Stand-in for the video SDK's renderer callback that a session's video reports to.
 */
public interface Renderer extends FrameListener {
}
