/*
 * Declares the shared toolbar state: setters and getters for display mode and for menu, keyboard,
 * mouse, toolbar and lock state, a full-screen setter and a connection query; ToolbarPopup reads
 * mouse visibility from it.
 */
package com.galsario.remote.session.toolbar;

public interface ToolbarState {
    void setDisplayMode(int mode);

    void setMenuVisible(boolean visible);

    boolean isMenuVisible();

    void setKeyboardVisible(boolean keyboardVisible);

    boolean isKeyboardVisible();

    void setMouseVisible(boolean value);

    boolean isMouseVisible();

    int getDisplayMode();

    void setFullScreen(boolean fullScreen);

    void setToolbarVisible(boolean visible);

    boolean isToolbarVisible();

    void setLocked(boolean locked);

    boolean isLocked();

    boolean isConnected();
}
