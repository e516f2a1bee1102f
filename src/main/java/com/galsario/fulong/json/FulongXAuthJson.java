package com.galsario.fulong.json;

/**
 * Answer of an SSO start: the session id and the page the user signs in on.
 */
public class FulongXAuthJson {
    private String xauth_session_id;
    private String xauth_url;

    public String getxSessionId() {
        return xauth_session_id;
    }

    public String getxUrl() {
        return xauth_url;
    }
}
