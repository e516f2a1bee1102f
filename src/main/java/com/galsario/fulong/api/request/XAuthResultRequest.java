/*
 * Sends an email, the configured device UUID and a session id to user/xauth as query parameters,
 * and parses the reply as FulongXAuthResultJson. It needs no prior authentication and keeps the
 * base class's HTTP method. Builder is the only way to create one.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.json.FulongXAuthResultJson;

import java.lang.reflect.Type;

public class XAuthResultRequest extends ApiRequest {
    private XAuthResultRequest(ApiConfig config){
        super(config);

        setSubPath("user/xauth");
    }

    @Override
    public Type getResponseType() {
        return FulongXAuthResultJson.class;
    }

    @Override
    public int getRequestCode() {
        return 72;
    }

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    public String getActionName() {
        return "xauth_result";
    }

    public static class Builder {
        private XAuthResultRequest request;

        public Builder(ApiConfig config, String email, String xauthSessionId) {
            request = new XAuthResultRequest(config);
            request.addQueryParam("email", email);
            request.addQueryParam("dev_uuid", config.getDevUuid());
            // Takes the same three query fields as RevokeXAuthRequest but, unlike it, keeps the
            // default method and parses the reply.
            request.addQueryParam("xauth_session_id", xauthSessionId);
        }
        public XAuthResultRequest build(){
            return request;
        }
    }
}
