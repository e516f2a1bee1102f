package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.RebootSrsRequest;

/**
 * Reboots a computer: mode 1 restarts the host program, 2 reboots, 3 reboots into safe mode.
 */
public class RebootTask extends FulongTask {
    private final String id;
    private final int mode;

    public RebootTask(ApiConfig config, String id, int mode) {
        super(config);
        this.id = id;
        this.mode = mode;
    }

    @Override
    protected ApiRequest createRequest() {
        return new RebootSrsRequest(getConfig(), id, mode);
    }
}
