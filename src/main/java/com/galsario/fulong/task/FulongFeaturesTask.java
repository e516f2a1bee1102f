package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.FeaturesRequest;
import com.galsario.fulong.json.FulongFeaturesJson;

/**
 * Reads the features and teams the account has paid for.
 */
public class FulongFeaturesTask extends FulongTask {

    public FulongFeaturesTask(ApiConfig config) {
        super(config);
    }

    @Override
    protected ApiRequest createRequest() {
        return new FeaturesRequest(getConfig());
    }

    public FulongFeaturesJson getResult() {
        return getAnswer();
    }
}
