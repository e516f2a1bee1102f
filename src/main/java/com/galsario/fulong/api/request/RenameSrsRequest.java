/*
 * Builds a PUT to the shared src_action endpoint that renames the device named by devUuid to the
 * given name.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

public class RenameSrsRequest extends ApiRequest{
    public RenameSrsRequest(ApiConfig config, String devUuid, String name) {
        super(config);

        setSubPath("src_action");
        addFormParam("action_code", "rename_srs");
        addFormParam("dev_uuid", devUuid);
        // Unlike InitSrsRequest, the name field here carries the caller's value rather than one
        // taken from ApiConfig.
        addFormParam("name", name);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public int getRequestCode() {
        return 40;
    }

    @Override
    public String getActionName() {
        return "rename_srs";
    }
}
