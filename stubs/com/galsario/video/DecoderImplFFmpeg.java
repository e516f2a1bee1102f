package com.galsario.video;

import com.galsario.remote.session.builder.DecoderSessionInfo;

/**
 * Stand-in for the video SDK's software decoder. It has no stream to decode: once started with a
 * renderer it hands the renderer one plain frame and tells the engine the frame was shown.
 */
public class DecoderImplFFmpeg implements Decoder {
    protected DecoderSessionInfo info;
    protected VideoRenderer renderer;
    protected volatile boolean started;
    private boolean frameShown;

    @Override
    public void setSessionInfo(DecoderSessionInfo info) {
        this.info = info;
    }

    @Override
    public synchronized void setRenderer(VideoRenderer renderer) {
        this.renderer = renderer;
        showFrame();
    }

    @Override
    public synchronized void start(OutputMode mode) {
        started = true;
        showFrame();
    }

    @Override
    public synchronized void release() {
        started = false;
    }

    private void showFrame() {
        if (started && renderer != null) {
            renderer.render(() -> onFrameShown());
        }
    }

    protected synchronized void onFrameShown() {
        if (!frameShown && info != null) {
            frameShown = true;
            info.getJniLib().onFrameRendered(info.getSessionId());
        }
    }
}
