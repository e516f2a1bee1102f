/*
 * Builds a PUT to the shared src_action endpoint that deletes the device named by devUuid.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

public class DeleteSrsRequest extends ApiRequest {
    public DeleteSrsRequest(ApiConfig config, String devUuid) {
        super(config);
        setSubPath("src_action");
        // Several actions share this sub path, and this field alone picks deletion, using the same
        // string getActionName returns.
        addFormParam("action_code", "delete_srs");
        addFormParam("dev_uuid", devUuid);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public int getRequestCode() {
        return 45;
    }

    @Override
    public String getActionName() {
        return "delete_srs";
    }
}
