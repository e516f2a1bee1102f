package com.galsario.fulong.json;

import com.galsario.fulong.auth.AuthInfo;

import java.util.List;

/**
 * Answer of a sign-in: the tokens, the user, how to hash the password next time, what the back end
 * tells about itself and its notices.
 */
public class FulongVerifyJson {
    private String token;
    private String refresh_token;
    private FulongUserJson user;
    private AuthInfo auth_info;
    private FulongBackendInfoJson backend_info;
    private List<FulongNotificationJson> notifications;

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public FulongUserJson getUser() {
        return user;
    }

    public AuthInfo getAuthInfo() {
        return auth_info;
    }

    public FulongBackendInfoJson getBackendInfo() {
        return backend_info;
    }

    public List<FulongNotificationJson> getNotifications() {
        return notifications;
    }

    /** The signed-in user: name and the aliases shown for business and support teams. */
    public static class FulongUserJson {
        private String name;
        private String stb_alias;
        private String sos_alias;

        public String getName() {
            return name;
        }

        public String getStbAlias() {
            return stb_alias;
        }

        public String getSosAlias() {
            return sos_alias;
        }
    }
}
