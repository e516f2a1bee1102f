/*
 * Builds a PUT to the shared src_action endpoint that wakes the device named by devUuid, with
 * action_code wakeup_srs selecting the operation.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

public class WakeupSrsRequest extends ApiRequest {
    public WakeupSrsRequest(ApiConfig config, String devUuid) {
        super(config);

        setSubPath("src_action");
        addFormParam("action_code", "wakeup_srs");
        // Only the action code and devUuid are sent, with no extra option fields.
        addFormParam("dev_uuid", devUuid);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public int getRequestCode() {
        return 43;
    }

    @Override
    public String getActionName() {
        return "wakeup_srs";
    }
}
