/*
 * Callbacks a host receives for enabling transfers, the current path, going back, selection count
 * and mode, and a started transfer.
 */
package com.galsario.remote;

public interface StreamerCallback {
    void setTransferEnabled(boolean enabled);
    void setCurrentPath(String path);
    void goBack();
    void setSelectedCount(int count);
    void setSelectionMode(boolean selectionMode);
    void onTransferStarted();
}
