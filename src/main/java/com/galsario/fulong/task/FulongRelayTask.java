package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.RelayClientRequest;
import com.galsario.fulong.json.FulongRelayInfoJson;
import com.galsario.fulong.response.ApiResponse;

/**
 * Asks which relay carries a session to a computer.
 */
public class FulongRelayTask extends FulongTask {
    private final String id;
    private FulongRelayInfoJson.FulongRelayJson relayInfo;

    public FulongRelayTask(ApiConfig config, String id) {
        super(config);
        this.id = id;
    }

    @Override
    protected ApiRequest createRequest() {
        return new RelayClientRequest(getConfig(), id);
    }

    @Override
    protected ApiRequest onSuccess(ApiRequest sent, ApiResponse response) {
        FulongRelayInfoJson json = response.getResult();
        relayInfo = json != null ? json.getRelay() : null;
        return null;
    }

    public FulongRelayInfoJson.FulongRelayJson getRelayInfo() {
        return relayInfo;
    }
}
