package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.DisconnectSrsRequest;

/**
 * Ends the session that holds a computer.
 */
public class DisconnectSessionTask extends FulongTask {
    private final String id;

    public DisconnectSessionTask(ApiConfig config, String id) {
        super(config);
        this.id = id;
    }

    @Override
    protected ApiRequest createRequest() {
        return new DisconnectSrsRequest(getConfig(), id);
    }
}
