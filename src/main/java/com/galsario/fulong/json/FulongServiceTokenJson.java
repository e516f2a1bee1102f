package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of a service token request: the computer to connect to, the credential and token of the
 * session, and the limits the owner set on it.
 */
public class FulongServiceTokenJson {
    private Integer category;
    private String token;
    private FulongTokenInfoJson info;
    private FulongServerJson server;
    private SessionControl session_control;

    public Integer getCategory() {
        return category;
    }

    public String getToken() {
        return token;
    }

    public FulongTokenInfoJson getInfo() {
        return info;
    }

    public FulongServerJson getServer() {
        return server;
    }

    public SessionControl getSessionControl() {
        return session_control;
    }

    /** Who offers the session and the credential for it. */
    public static class FulongTokenInfoJson {
        private String name;
        private String host_name;
        private String credential;

        public String getName() {
            return name;
        }

        public String getHostName() {
            return host_name;
        }

        public String getCredential() {
            return credential;
        }
    }

    /** Limits of a session: its longest duration and the messages shown at start and before the end. */
    public static class SessionControl {
        @SerializedName("max_duration")
        public int maxDuration;
        @SerializedName("init_msg")
        public String initMsg;
        @SerializedName("warn_time")
        public int warnTime;
        @SerializedName("warn_msg")
        public String warnMsg;
    }
}
