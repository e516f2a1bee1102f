/*
 * Builds an authenticated PUT to the same upload_log path, reporting an upload's outcome by device
 * id, session code and numeric result; the response stays a generic JsonElement.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.ApiConfig;

public class UploadResultRequest extends ApiRequest {
    public UploadResultRequest(ApiConfig config, String logCode, int result) {
        super(config);
        this.setSubPath("upload_log");
        this.addFormParam("dev_uuid", config.getDevUuid());
        this.addFormParam("session_code", logCode);
        // The result int is sent as its decimal string.
        this.addFormParam("result", String.valueOf(result));
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public int getRequestCode() {
        return 47;
    }

    @Override
    public String getActionName(){ return "upload_result";}
}
