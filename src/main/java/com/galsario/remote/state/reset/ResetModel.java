/*
 * Contract for a model that runs a reset for a key through start and stop, reporting a ResetState,
 * a result code and an error to a ResetListener.
 */
package com.galsario.remote.state.reset;

import com.galsario.fulong.task.DiscoveryErrorInfo;

public interface ResetModel {
    enum ResetState {
        ST_UNINIT,
        ST_STARTING,
        ST_STARTED,
        FAILED,
        ST_STOPPING,
        ST_STOPPED
    }

    public interface ResetListener {
        void onStateChanged(ResetState state, int resultCode, DiscoveryErrorInfo error);
    }


    void start(String resetKey);

    void stop();
}
