package com.galsario.video;

import android.graphics.drawable.ColorDrawable;

/**
 * Stand-in for the video SDK's renderer: it draws frames into its view holder's view. The
 * stand-in's frame is one plain colour over the whole view, drawn in the view's overlay (which a TextureView or
 * SurfaceView draws as any view does).
 */
public abstract class VideoRenderer {
    public static final int FRAME_COLOR = 0xFF1E3A5F;

    protected final VideoViewHolder holder;

    protected VideoRenderer(VideoViewHolder holder) {
        this.holder = holder;
    }

    /**
     * Draws the frame on the view's thread, then runs shown.
     */
    public void render(Runnable shown) {
        holder.getView().post(() -> {
            ColorDrawable frame = new ColorDrawable(FRAME_COLOR);
            frame.setBounds(0, 0, 1 << 14, 1 << 14);
            holder.getView().getOverlay().clear();
            holder.getView().getOverlay().add(frame);
            holder.onFrame();
            shown.run();
        });
    }
}
