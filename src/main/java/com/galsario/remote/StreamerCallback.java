package com.galsario.remote;

public interface StreamerCallback {
    void onStreamStarted();
    void onStreamStopped();
    void onMessage(String msg);
    void onConnectionChanged(boolean connected);
    void onAudioStateChanged(boolean audioEnabled);
    void onQualityChanged(int quality);
}
