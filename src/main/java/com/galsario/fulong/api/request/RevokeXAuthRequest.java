/*
 * Sends a DELETE to user/xauth that identifies a session by email, the configured device UUID and
 * the session id. Builder is the only way to create one, and it puts all three into the query
 * string.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

public class RevokeXAuthRequest extends ApiRequest {
    private RevokeXAuthRequest(ApiConfig config){
        super(config);

        setSubPath("user/xauth");
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.DELETE;
    }

    @Override
    public int getRequestCode() {
        return 73;
    }

    /**
     * Returns false, like XAuthRequest and XAuthResultRequest, which share this path.
     */
    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    public String getActionName() {
        return "revoke_xauth";
    }

    public static class Builder {
        private RevokeXAuthRequest request;

        public Builder(ApiConfig config, String email, String xauthSessionId) {
            request = new RevokeXAuthRequest(config);
            request.addQueryParam("email", email);
            request.addQueryParam("dev_uuid", config.getDevUuid());
            request.addQueryParam("xauth_session_id", xauthSessionId);
        }
        public RevokeXAuthRequest build(){
            return request;
        }
    }
}
