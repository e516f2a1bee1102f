/*
 * Builds an unauthenticated password-reset request whose path embeds the encoded email address.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.ApiConfig;

public class ResetPasswordRequest extends ApiRequest {
    public ResetPasswordRequest(ApiConfig config, String emailAddress) {
        super(config);
        // URL-safe Base64 without padding keeps @ and similar characters out of the path, e.g.
        // "a@b" becomes "YUBi"; getBytes uses the platform charset, and a null address throws
        // here.
        emailAddress = new String(org.apache.commons.codec.binary.Base64.encodeBase64URLSafe(emailAddress.getBytes()));

        this.setSubPath(String.format(java.util.Locale.US, "user/resetpw/%s", emailAddress));
    }

    
    @Override
    public int getRequestCode() {
        return 14;
    }

    @Override
    public boolean requiresAuth(){ return false; }

    @Override
    public String getActionName(){ return "reset_pw";}
}
