package com.galsario.fulong.task.sso;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.RevokeXAuthRequest;
import com.galsario.fulong.task.FulongTask;

/**
 * Ends an SSO sign-in session.
 */
public class SsoRevokeTask extends FulongTask {
    private final RevokeXAuthRequest.Builder request;

    private SsoRevokeTask(ApiConfig config, RevokeXAuthRequest.Builder request) {
        super(config);
        this.request = request;
    }

    @Override
    protected ApiRequest createRequest() {
        return request.build();
    }

    public static class Builder {
        private final ApiConfig config;
        private final RevokeXAuthRequest.Builder request;

        public Builder(ApiConfig config, String email, String sessionId) {
            this.config = config;
            this.request = new RevokeXAuthRequest.Builder(config, email, sessionId);
        }

        public SsoRevokeTask build() {
            return new SsoRevokeTask(config, request);
        }
    }
}
