package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.RegionInfoRequest;
import com.galsario.fulong.json.FulongRegionInfoJson;

/**
 * Reads the hosts of one region.
 */
public class FulongRegionInfoTask extends FulongTask {
    private final RegionInfoRequest.Builder request;

    private FulongRegionInfoTask(ApiConfig config, RegionInfoRequest.Builder request) {
        super(config);
        this.request = request;
    }

    @Override
    protected ApiRequest createRequest() {
        return request.build();
    }

    public FulongRegionInfoJson getResult() {
        return getAnswer();
    }

    public static class Builder {
        private final ApiConfig config;
        private final RegionInfoRequest.Builder request;

        public Builder(ApiConfig config) {
            this.config = config;
            this.request = new RegionInfoRequest.Builder(config);
        }

        public Builder setRegionCode(String regionCode) {
            request.setRegionCode(regionCode);
            return this;
        }

        public Builder setVersion(String version) {
            request.setVersion(version);
            return this;
        }

        public FulongRegionInfoTask build() {
            return new FulongRegionInfoTask(config, request);
        }
    }
}
