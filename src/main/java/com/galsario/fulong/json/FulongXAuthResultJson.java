package com.galsario.fulong.json;

/**
 * Answer of an SSO result request: the token that signs the user in, once the SSO sign-in finished.
 */
public class FulongXAuthResultJson {
    private String xauth_token;

    public String getxToken() {
        return xauth_token;
    }
}
