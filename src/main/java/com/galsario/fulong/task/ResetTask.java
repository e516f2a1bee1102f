package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.ResetPasswordRequest;

/**
 * Asks the cloud to mail a password reset link to an account.
 */
public class ResetTask extends FulongTask {
    private final String email;

    public ResetTask(ApiConfig config, String email) {
        super(config);
        this.email = email;
    }

    @Override
    protected ApiRequest createRequest() {
        return new ResetPasswordRequest(getConfig(), email);
    }
}
