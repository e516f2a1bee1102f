/*
 * Defines a single sign-on flow: login starts it for an account, verify continues it, abort stops
 * it, and progress is reported as SsoState values through two listener callbacks.
 */
package com.galsario.remote.sso;

import com.galsario.fulong.task.DiscoveryErrorInfo;

public interface SsoController {
    void verify();
    void login(String account);
    void abort();

    enum SsoState {
        ST_UNINIT,

        ST_STARTING,
        ST_STARTED,
        FAILED,

        ST_STOPPING,
        ST_STOPPED,
    }

    interface SsoStateListener {
        void onStateChanged(SsoState state, String url, int result, DiscoveryErrorInfo errorMessage);

        void onStateUpdated(SsoState state, String ssoToken, int result, DiscoveryErrorInfo errorMessage);
    }
}
