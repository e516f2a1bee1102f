package com.galsario.fulong.client.callback;

/**
 * Told when the cloud refuses the signed-in token: the server's message and its error code.
 */
public interface VerifyCallback {
    void onVerifyFailed(String atCode, int statusCode);
}
