/*
 * Turns a failed verification into a yes/no result: statuses 41401, 41402 and 41404 report valid,
 * 41403 and 41405 report invalid, and any other status is only logged, with no callback.
 */
package com.galsario.remote;

import com.galsario.fulong.client.callback.VerifyCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AuthVerifyCallback implements VerifyCallback {

    private final Logger LOGGER = LoggerFactory.getLogger("ST-STR");

    /**
     * Declared final so subclasses receive results only through onVerifyResult.
     */
    @Override
    final public void onVerifyFailed(String atCode, int status_code) {
        LOGGER.warn("AuthManager onVerifyFailed, error:{} ({})", atCode, status_code);
        boolean isValid;
        switch (status_code) {
            case 41401:
            case 41402:
            case 41404:
                isValid = true;
                break;
            case 41403:
            case 41405:
                isValid = false;
                break;
            default:
                return;
        }
        onVerifyResult(atCode, isValid);
    }

    public abstract void onVerifyResult(String atCode, boolean isValid);

}
