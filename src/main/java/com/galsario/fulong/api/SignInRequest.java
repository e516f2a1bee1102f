/*
 * Builds the PUT to user/verify that signs a user in and expects a FulongVerifyJson. It posts
 * role, email, device id and name, an auto-login flag, an optional capability and the password as
 * form fields. When the stored auth info is enabled, the password is hashed with its salt and sent
 * alongside the method and iteration count; otherwise it is sent as configured. The Builder can
 * add security-code fields or a refresh token. In pre-auth mode it adds empty hashing fields and
 * the plain password.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.auth.AuthInfo;
import com.galsario.fulong.auth.PasswordHasher;
import com.galsario.fulong.json.FulongVerifyJson;

import java.lang.reflect.Type;

public class SignInRequest extends ApiRequest {

    public static class Builder {
        SignInRequest request;

        public Builder(ApiConfig config, boolean autoLogin) {
            request = new SignInRequest(config, autoLogin);
            // clear auth_m/auth_i and send the plain password
            if(config.getAuth().isPreAuth()) {
                request.addFormParam("auth_m", "");
                request.addFormParam("auth_i", "");
                request.addFormParam("password", request.getConfig().getPassword());
            }
        }

        public Builder setSecurity(String method, String code, boolean trustDevice) {
            request.addFormParam("security_method", method);
            request.addFormParam("security_code", code);
            // trustDevice uses the same "1"/"0" encoding as auto_login.
            request.addFormParam("security_trust", trustDevice ? "1" : "0");

            return this;
        }

        public Builder setRefreshToken(String refreshToken) {
            request.addFormParam("refresh_token", refreshToken);
            return this;
        }

        public SignInRequest build() {
            return request;
        }
    }

    private SignInRequest(ApiConfig config, boolean autoLogin) {
        super(config);

        this.setSubPath("user/verify");
        // The role's numeric code is sent as a string, e.g. code 3 becomes "3".
        int userRole = config.getRole().code;
        this.addFormParam("",
                Integer.toString(userRole));
        this.addFormParam("email", config.getEmail());
        this.addFormParam("dev_uuid", config.getDevUuid());
        this.addFormParam("dev_name", config.getDevName());
        this.addFormParam("auto_login", autoLogin ? "1" : "0");

        // capability is sent only when set, as its toString form.
        if(config.getCapability() != null){
            this.addFormParam("capability", config.getCapability().toString());
        }

        AuthInfo authConfig = config.getAuth().getAuthInfo();
        // Hashing needs auth info that is present and enabled; a null info or a disabled flag
        // falls back to the plain password.
        if(authConfig != null && authConfig.isEnabled()) {
            this.addFormParam("auth_m", authConfig.getMethod());
            this.addFormParam("auth_i", String.valueOf(authConfig.getIterations()));
            // The hasher is built from the stored salt and 256, and its output takes the plain
            // password's place in the form.
            PasswordHasher enc = new PasswordHasher(authConfig.getSalt(), 256);
            this.addFormParam("password", enc.hash(config.getPassword()));
        } else {

            this.addFormParam("password", config.getPassword());
        }
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public Type getResponseType() {
        return FulongVerifyJson.class;
    }

    @Override
    public int getRequestCode() {
        return 2;
    }

    @Override
    public boolean requiresAuth(){ return false; }

    @Override
    public String getActionName(){ return "signin";}

}
