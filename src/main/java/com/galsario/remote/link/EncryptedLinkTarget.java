package com.galsario.remote.link;

import android.net.Uri;

/**
 * The app's sign-in link, e.g. {@code <scheme>://login?user=a%40b.example&password=...&center=https%3A%2F%2Fhost&lock=1&remote=1&supported=1}:
 * the query names the user and the server; the password is optional, and lock, remote and supported
 * are 1 or 0.
 */
public class EncryptedLinkTarget extends LinkTarget {
    static final String PARAM_USER = "user";
    static final String PARAM_PASSWORD = "password";
    static final String PARAM_CENTER = "center";
    static final String PARAM_LOCK = "lock";
    static final String PARAM_REMOTE = "remote";
    static final String PARAM_SUPPORTED = "supported";

    private EncryptedLinkTarget(String user, String password, String serverAddress, boolean locked, boolean remote, Boolean supported) {
        super(user, password, serverAddress, locked, remote, supported);
    }

    public static class LinkTargetBuilder implements LinkBuilder {
        private Uri uri;

        @Override
        public LinkBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        @Override
        public LinkTarget build() {
            if (uri == null || uri.isOpaque()) {
                return new EncryptedLinkTarget(null, null, null, false, false, null);
            }
            String supported = uri.getQueryParameter(PARAM_SUPPORTED);
            return new EncryptedLinkTarget(
                    uri.getQueryParameter(PARAM_USER),
                    uri.getQueryParameter(PARAM_PASSWORD),
                    uri.getQueryParameter(PARAM_CENTER),
                    isSet(uri.getQueryParameter(PARAM_LOCK)),
                    isSet(uri.getQueryParameter(PARAM_REMOTE)),
                    supported == null ? null : isSet(supported));
        }

        private static boolean isSet(String value) {
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        }
    }
}
