/*
 * Sends a POST to user/xauth that needs no prior authentication, and parses the reply as
 * FulongXAuthJson. The private constructor leaves creation to Builder. Builder fills form fields
 * for the sso method, the email and the configured device UUID.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpRequest.HttpMethod;
import com.galsario.fulong.json.FulongXAuthJson;

import java.lang.reflect.Type;

public class XAuthRequest extends ApiRequest {
    private XAuthRequest(ApiConfig config){
        super(config);

        setSubPath("user/xauth");
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Type getResponseType() {
        return FulongXAuthJson.class;
    }

    @Override
    public int getRequestCode() {
        return 71;
    }

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    public String getActionName() {
        return "xauth";
    }

    public static class Builder {
        private XAuthRequest request;

        public Builder(ApiConfig config, String email) {
            request = new XAuthRequest(config);
            // Unlike the other two user/xauth requests, this one sends its fields as form data and
            // fixes method to sso.
            request.addFormParam("method", "sso");
            request.addFormParam("email", email);
            request.addFormParam("dev_uuid", config.getDevUuid());
        }

        public XAuthRequest build(){
            return request;
        }
    }
}
