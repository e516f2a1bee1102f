package com.galsario.remote.login.session;

import androidx.annotation.NonNull;

import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.login2.RemoteSession;

/**
 * Controls a remote session started from a login argument; the other methods drive its lifecycle.
 */
public interface SessionController {
    void start(@NonNull LoginArgument arguments);
    void setListener(@NonNull final LoginOption option);
    void stop();
    void pause();
    void resume();
    void finish();
    void refresh();

    RemoteSession getSession();
}
