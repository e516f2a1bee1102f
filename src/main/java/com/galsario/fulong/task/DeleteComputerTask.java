package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.DeleteSrsRequest;

/**
 * Removes a computer from the account.
 */
public class DeleteComputerTask extends FulongTask {
    private final String id;

    public DeleteComputerTask(ApiConfig config, String id) {
        super(config);
        this.id = id;
    }

    @Override
    protected ApiRequest createRequest() {
        return new DeleteSrsRequest(getConfig(), id);
    }
}
