/*
 * Builds an unauthenticated POST to refresh_token under the v3 base URL, expecting a
 * FulongRefreshToken. It sends the refresh token, the configured email and the device id as form
 * fields. Because the constructor is private, the Builder is the only entry point.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.http.HttpRequest;
import com.galsario.fulong.json.FulongRefreshToken;

import java.lang.reflect.Type;

public class RefreshTokenRequest extends ApiRequest {

    public static class Builder {
        private RefreshTokenRequest request;

        public Builder(ApiConfig config, String refreshToken) {
            this.request = new RefreshTokenRequest(config);
            // This is added after the constructor's email and dev_uuid, so the form carries all
            // three fields.
            this.request.addFormParam("refresh_token", refreshToken);
        }

        public RefreshTokenRequest build() {
            return this.request;
        }
    }

    private RefreshTokenRequest(ApiConfig config) {
        super(config);

        this.setSubPath("refresh_token");
        this.addFormParam("email", config.getEmail());
        this.addFormParam("dev_uuid", config.getDevUuid());
    }

    @Override
    public HttpRequest.HttpMethod getMethod() {
        // Form parameters travel in a POST body here rather than with the superclass's default
        // method.
        return HttpMethod.POST;
    }

    @Override
    public Type getResponseType() {
        return FulongRefreshToken.class;
    }

    @Override
    public int getRequestCode() {
        return 65;
    }

    @Override
    public boolean requiresAuth(){ return false; }

    @Override
    public String getActionName(){ return "refresh_token";}
}
