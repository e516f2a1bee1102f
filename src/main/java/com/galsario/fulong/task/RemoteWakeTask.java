package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.WakeupSrsRequest;

/**
 * Asks the cloud to wake a computer through another computer of its network.
 */
public class RemoteWakeTask extends FulongTask {
    private final String id;

    public RemoteWakeTask(ApiConfig config, String id) {
        super(config);
        this.id = id;
    }

    @Override
    protected ApiRequest createRequest() {
        return new WakeupSrsRequest(getConfig(), id);
    }
}
