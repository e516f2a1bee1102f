package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.SrsDetailsRequest;
import com.galsario.fulong.json.FulongServerDetailJson;

/**
 * Reads one computer's details.
 */
public class ServerDetailTask extends FulongTask {
    private final String id;

    public ServerDetailTask(ApiConfig config, String id) {
        super(config);
        this.id = id;
    }

    @Override
    protected ApiRequest createRequest() {
        return new SrsDetailsRequest(getConfig(), id);
    }

    public FulongServerDetailJson getServerDetail() {
        return getAnswer();
    }
}
