/*
 * Defines the login lifecycle states, the start and cancel calls that move between them, and a
 * listener that receives each state with a result code and an optional discovery error.
 */
package com.galsario.remote.login.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.remote.login2.LoginArgument;

public interface LoginController {
    enum State {
        ST_UNINIT,
        ST_STARTING,
        ST_STARTED,
        FAILED,
        ST_STOPPING,
        ST_STOPPED
    }

    void start(@NonNull LoginArgument arguments);

    void cancel();

    interface StateListener {
        void onStateChanged(@NonNull State state, int resultCode, @Nullable DiscoveryErrorInfo error);
    }
}
