/*
 * Builds a PUT to the shared src_action endpoint that reboots the device named by devUuid, and
 * passes mode along as a form field.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

public class RebootSrsRequest extends ApiRequest{
    public RebootSrsRequest(ApiConfig config, String devUuid, int mode) {
        super(config);

        setSubPath("src_action");
        addFormParam("action_code", "reboot_srs");
        addFormParam("dev_uuid", devUuid);
        // mode goes out as its decimal text, so 1 becomes "1"; no range is checked here.
        addFormParam("mode", String.valueOf(mode));
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public int getRequestCode() {
        return 44;
    }

    @Override
    public String getActionName() {
        return "reboot_srs";
    }
}
