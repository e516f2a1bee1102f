package com.galsario.remote.session.video;

import android.content.Context;

public interface ViewContainer {
    /**
     * VideoEngine creates its views and reads the display orientation from this context.
     */
    Context getContext();

	/**
	 * Puts the view into the container
	 * @param videoSink {@link VideoSink} instance
	 */
	void attachView(VideoSink videoSink);

    /**
	 * Removes the view from the container
	 * @param videoSink {@link VideoSink} instance
	 */
	void detachView(VideoSink videoSink);
}
