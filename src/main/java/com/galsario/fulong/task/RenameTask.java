package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.RenameSrsRequest;

/**
 * Renames a computer.
 */
public class RenameTask extends FulongTask {
    private final String id;
    private final String name;

    public RenameTask(ApiConfig config, String id, String name) {
        super(config);
        this.id = id;
        this.name = name;
    }

    @Override
    protected ApiRequest createRequest() {
        return new RenameSrsRequest(getConfig(), id, name);
    }
}
