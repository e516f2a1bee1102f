package com.galsario.video;

import android.view.SurfaceView;

/**
 * Stand-in for the video SDK's holder of a SurfaceView.
 */
public class SurfaceViewHolder extends VideoViewHolder {
    public SurfaceViewHolder(SurfaceView view) {
        super(view);
    }
}
