package com.galsario.video;

/**
 * Stand-in for the video SDK's renderer that lets the hardware decoder draw to the view's surface.
 */
public class SurfaceRenderer extends VideoRenderer {
    private Decoder decoder;

    public SurfaceRenderer(VideoViewHolder holder) {
        super(holder);
    }

    public void setDecoder(Decoder decoder) {
        this.decoder = decoder;
    }
}
