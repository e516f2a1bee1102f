/*
 * Builds an authenticated POST to upload_log that carries the device id and a numeric reason code,
 * answered with FulongUploadLogJson.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.ApiConfig;

import java.lang.reflect.Type;

public class UploadLogRequest extends ApiRequest {
    /**
     * Each reason maps to the value of the reason form field: user gives 1, backend gives 2.
     */
    public static enum UploadReason {
        UPLOAD_RESON_USER(1),
        UPLOAD_RESON_BACKEND(2);

        private final int code;

        UploadReason(int code) {
            this.code = code;
        }
    }

    public static class Builder {
        private UploadLogRequest request;

        public Builder(ApiConfig config, UploadReason reason) {
            request = new UploadLogRequest(config);
            // A null reason throws here, because its code is read directly.
            request.addFormParam("reason", String.valueOf(reason.code));
        }

        public UploadLogRequest build() {
            return request;
        }
    }

    private UploadLogRequest(ApiConfig config) {
        super(config);
        this.setSubPath("upload_log");
        this.addFormParam("dev_uuid", config.getDevUuid());
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Type getResponseType() {
        return com.galsario.fulong.json.FulongUploadLogJson.class;
    }

    @Override
    public int getRequestCode() {
        return 46;
    }

    @Override
    public String getActionName(){ return "upload_log";}
}
