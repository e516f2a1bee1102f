package com.galsario.fulong.json;

/**
 * Answer of a token refresh: a new access token and the refresh token to use next time.
 */
public class FulongRefreshToken {
    private String token;
    private String refresh_token;

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }
}
