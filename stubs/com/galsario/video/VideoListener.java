package com.galsario.video;

/**
 * Stand-in for the video SDK's listener for a session's video events.
 */
public interface VideoListener extends Renderer {
}
