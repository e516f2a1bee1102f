package com.galsario.fulong.task.policy;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.PolicySrcRequest;
import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.fulong.task.FulongTask;

/**
 * Sends this device's policy and reads back the one the server holds for it.
 */
public class FulongPolicyTask extends FulongTask {
    private final FulongPolicySRCJson sent;

    public FulongPolicyTask(ApiConfig config, FulongPolicySRCJson policy) {
        super(config);
        this.sent = policy;
    }

    @Override
    protected ApiRequest createRequest() {
        return new PolicySrcRequest.Builder(getConfig(), sent).build();
    }

    public FulongPolicySRCJson getPolicy() {
        return getAnswer();
    }
}
