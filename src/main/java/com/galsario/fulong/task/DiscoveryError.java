package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.SrsListRequest;
import com.galsario.fulong.json.FulongServersJson;

/**
 * Reads the account's computer list (own and shared computers, tags, schedules).
 */
public class DiscoveryError extends FulongTask {
    /** How much of each computer the list carries; the value goes out as simple_mode. */
    public enum DisplayMode {
        SIMPLE(1), COMPACT(2);

        private final int value;

        DisplayMode(int value) {
            this.value = value;
        }
    }

    private final SrsListRequest.Builder request;

    private DiscoveryError(ApiConfig config, SrsListRequest.Builder request) {
        super(config);
        this.request = request;
    }

    @Override
    protected ApiRequest createRequest() {
        return request.build();
    }

    public FulongServersJson getResult() {
        return getAnswer();
    }

    public static class Builder {
        private final ApiConfig config;
        private final SrsListRequest.Builder request;

        public Builder(ApiConfig config) {
            this.config = config;
            this.request = new SrsListRequest.Builder(config).setClientVersion(DisplayMode.SIMPLE.value);
        }

        /** The category of computers to list. */
        public Builder setType(Integer category) {
            request.setCategory(category);
            return this;
        }

        /** Also list the computers shared with the account. */
        public Builder setEnabled(boolean shareMode) {
            request.setShareMode(shareMode);
            return this;
        }

        public Builder setDisplayMode(DisplayMode mode) {
            request.setClientVersion(mode.value);
            return this;
        }

        public DiscoveryError build() {
            return new DiscoveryError(config, request);
        }
    }
}
