package com.galsario.video;

/**
 * Stand-in for the video SDK's hardware decoder; like the software stand-in it shows one plain
 * frame, and it also tells its frame listener.
 */
public class HardwareDecoder extends DecoderImplFFmpeg {
    private FrameListener frameListener;

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    @Override
    protected synchronized void onFrameShown() {
        super.onFrameShown();
        FrameListener listener = frameListener;
        if (listener != null) {
            listener.onVideoEvent("frame");
        }
    }
}
