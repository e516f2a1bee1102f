package com.galsario.video;

import android.view.View;

import com.galsario.viewer.SessionConfig;

/**
 * Stand-in for the video SDK's holder of the view the video shows in. When a frame is drawn it
 * tells its size listener the video and view sizes.
 */
public abstract class VideoViewHolder {
    public static final int FRAME_WIDTH = 1280;
    public static final int FRAME_HEIGHT = 720;

    public interface SizeListener {
        void onViewSizeChanged(int viewOldWidth, int viewOldHeight, int viewNewWidth, int viewNewHeight,
                               float oldZoom, int oldFocusX, int oldFocusY, int videoWidth, int videoHeight);

        void onVideoSizeChanged(int videoOldWidth, int videoOldHeight, int videoNewWidth, int videoNewHeight,
                                int viewWidth, int viewHeight);
    }

    private final View view;
    private SessionConfig sessionConfig;
    private SizeListener sizeListener;
    private boolean sized;

    protected VideoViewHolder(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setSessionConfig(SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    void onFrame() {
        SizeListener listener = sizeListener;
        if (!sized && listener != null && sessionConfig != null) {
            sized = true;
            listener.onVideoSizeChanged(0, 0, FRAME_WIDTH, FRAME_HEIGHT, view.getWidth(), view.getHeight());
        }
    }
}
