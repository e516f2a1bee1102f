package com.galsario.video;

import com.galsario.remote.session.builder.DecoderSessionInfo;

/**
 * Stand-in for the video SDK's decoder: it takes the session's video from the engine and puts the
 * frames on its renderer.
 */
public interface Decoder {
    enum OutputMode {BUFFER, SURFACE}

    void setSessionInfo(DecoderSessionInfo info);

    void setRenderer(VideoRenderer renderer);

    void start(OutputMode mode);

    void release();
}
