package com.galsario.fulong.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds the value of a Basic authorization header (RFC 7617).
 */
public final class BasicAuthEncoder {
    private BasicAuthEncoder() {
    }

    public static String encode(String user, String password) {
        String pair = user + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
