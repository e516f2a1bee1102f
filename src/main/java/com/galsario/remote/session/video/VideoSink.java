package com.galsario.remote.session.video;

import android.view.View;

public interface VideoSink {
	/**
	 * Gets this View object
	 * @return {@link View} object
	 */
	View getView();

    /**
     * Receives the session configuration that carries the zoom state.
     */
    void setSession(com.galsario.viewer.SessionConfig sessionConfig);
}
