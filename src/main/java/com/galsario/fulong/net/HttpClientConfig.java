package com.galsario.fulong.net;

/**
 * Process-wide settings of the cloud client: the server type the app runs against (relay requests to an
 * SMX server take their own path).
 */
public final class HttpClientConfig {
    private static volatile String serverType;

    private HttpClientConfig() {
    }

    public static void setServerType(String type) {
        serverType = type;
    }

    public static String getServerType() {
        return serverType;
    }
}
