/*
 * Builds a PUT to the shared src_action endpoint that disconnects the device named by devUuid,
 * with the action_code field choosing the operation.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

public class DisconnectSrsRequest extends ApiRequest {
    public DisconnectSrsRequest(ApiConfig config, String devUuid) {
        super(config);

        setSubPath("src_action");
        // The code disconn_srs is the same string that getActionName returns.
        addFormParam("action_code", "disconn_srs");
        addFormParam("dev_uuid", devUuid);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public int getRequestCode() {
        return 42;
    }

    @Override
    public String getActionName() {
        return "disconn_srs";
    }
}
