/*
 * Declares the operations that drive a remote session: starting with arguments, resuming with an
 * option, observing or stopping observation, cancelling, stopping, logging out, and exposing the
 * current RemoteSession.
 */
package com.galsario.remote.login.session;

import androidx.annotation.NonNull;

import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.login2.RemoteSession;

public interface SessionController {
    void start(@NonNull LoginArgument arguments);
    void resumeLogin(@NonNull final LoginOption option);
    void startObserving();
    void stopObserving();
    void cancelLogin();
    void stopLogin();
    void logout();

    RemoteSession getSession();
}
