package com.galsario.video;

import android.view.TextureView;

/**
 * Stand-in for the video SDK's holder of a TextureView.
 */
public class TextureViewHolder extends VideoViewHolder {
    public TextureViewHolder(TextureView view) {
        super(view);
    }
}
