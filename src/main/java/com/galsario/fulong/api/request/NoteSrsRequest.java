/*
 * Builds a PUT to the shared src_action endpoint that attaches a note to the device named by
 * devUuid, with action_code note_srs selecting the operation.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

public class NoteSrsRequest extends ApiRequest {
    public NoteSrsRequest(ApiConfig config, String devUuid, String note) {
        super(config);

        setSubPath("src_action");
        addFormParam("action_code", "note_srs");
        addFormParam("dev_uuid", devUuid);
        // The note text is passed through as given, with no null or length check here.
        addFormParam("note", note);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public int getRequestCode() {
        return 41;
    }

    @Override
    public String getActionName() {
        return "note_srs";
    }
}
