package com.galsario.fulong.task.sso;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.XAuthResultRequest;
import com.galsario.fulong.json.FulongXAuthResultJson;
import com.galsario.fulong.task.FulongTask;

/**
 * Reads the outcome of an SSO sign-in: the token that signs the user in.
 */
public class SsoVerifyTask extends FulongTask {
    private final XAuthResultRequest.Builder request;

    private SsoVerifyTask(ApiConfig config, XAuthResultRequest.Builder request) {
        super(config);
        this.request = request;
    }

    @Override
    protected ApiRequest createRequest() {
        return request.build();
    }

    public FulongXAuthResultJson getResult() {
        return getAnswer();
    }

    public static class Builder {
        private final ApiConfig config;
        private final XAuthResultRequest.Builder request;

        public Builder(ApiConfig config, String email, String sessionId) {
            this.config = config;
            this.request = new XAuthResultRequest.Builder(config, email, sessionId);
        }

        public SsoVerifyTask build() {
            return new SsoVerifyTask(config, request);
        }
    }
}
