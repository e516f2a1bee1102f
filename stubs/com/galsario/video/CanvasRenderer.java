package com.galsario.video;

/**
 * Stand-in for the video SDK's renderer that draws decoded buffers on a canvas.
 */
public class CanvasRenderer extends VideoRenderer {
    public CanvasRenderer(VideoViewHolder holder) {
        super(holder);
    }
}
