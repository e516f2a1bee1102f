package com.galsario.fulong.task.sso;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.XAuthRequest;
import com.galsario.fulong.json.FulongXAuthJson;
import com.galsario.fulong.task.FulongTask;

/**
 * Starts an SSO sign-in: the cloud answers the page the user signs in on.
 */
public class SsoLoginTask extends FulongTask {
    private final XAuthRequest.Builder request;

    private SsoLoginTask(ApiConfig config, XAuthRequest.Builder request) {
        super(config);
        this.request = request;
    }

    @Override
    protected ApiRequest createRequest() {
        return request.build();
    }

    public FulongXAuthJson getResult() {
        return getAnswer();
    }

    public static class Builder {
        private final ApiConfig config;
        private final XAuthRequest.Builder request;

        public Builder(ApiConfig config, String email) {
            this.config = config;
            this.request = new XAuthRequest.Builder(config, email);
        }

        public SsoLoginTask build() {
            return new SsoLoginTask(config, request);
        }
    }
}
