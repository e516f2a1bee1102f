package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.LookupRequest;
import com.galsario.fulong.json.FulongLookupJson;

/**
 * Asks the global lookup server which region an account belongs to.
 */
public class FulongLookupTask extends FulongTask {
    private final LookupRequest.Builder request;

    private FulongLookupTask(ApiConfig config, LookupRequest.Builder request) {
        super(config);
        this.request = request;
    }

    @Override
    protected ApiRequest createRequest() {
        return request.build();
    }

    public FulongLookupJson getResult() {
        return getAnswer();
    }

    public static class Builder {
        private final ApiConfig config;
        private final LookupRequest.Builder request;

        public Builder(ApiConfig config) {
            this.config = config;
            this.request = new LookupRequest.Builder(config);
        }

        public Builder setAccount(String email) {
            request.setEmail(email);
            return this;
        }

        public Builder setPurpose(String purpose) {
            request.setPurpose(purpose);
            return this;
        }

        public Builder setVersion(String version) {
            request.setVersion(version);
            return this;
        }

        public FulongLookupTask build() {
            return new FulongLookupTask(config, request);
        }
    }
}
