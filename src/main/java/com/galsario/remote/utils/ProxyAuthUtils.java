/*
 * Builds the Base64 of "username:password", from platform-default-charset bytes, on a single line
 * as used in Basic proxy credentials. An empty or null username, or any exception, yields null.
 */
package com.galsario.remote.utils;

import android.text.TextUtils;
import android.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyAuthUtils {
    private final static Logger logger = LoggerFactory.getLogger("ST-Fulong");

    public static String getProxyAuthKey(String username, String password) {
        String Key = null;

        try {
            if (TextUtils.isEmpty(username) == false) {
                Key = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            logger.error("getProxyAuthKey exception:\n", e);
        }
        return Key;
    }
}
