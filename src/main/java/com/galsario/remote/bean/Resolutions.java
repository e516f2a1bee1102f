/*
 * Maps fixed display sizes to string keys and back; each constant stores its key together with a
 * width and a height.
 */
package com.galsario.remote.bean;

import android.text.TextUtils;

public class Resolutions {
    public enum Resolution {
        RESOLUTION_800_600("800_600", 800, 600),
        RESOLUTION_1024_600("1024_600", 1024, 600),
        RESOLUTION_1024_768("1024_768", 1024, 768),
        RESOLUTION_1280_720("1280_720", 1280, 720),
        RESOLUTION_1280_768("1280_768", 1280, 768),
        RESOLUTION_1280_800("1280_800", 1280, 800),
        RESOLUTION_1366_768("1366_768", 1366, 768),
        RESOLUTION_1920_1080("1920_1080", 1920, 1080),
        /**
         * Both native entries carry 0×0, so their width and height are not a usable size.
         */
        RESOLUTION_SERVER_NATIVE("server_native", 0, 0),
        RESOLUTION_CLIENT_NATIVE("client_native", 0, 0);

        public String key;
        public int width;
        public int height;

        Resolution(final String key, final int width, final int height) {
            this.key = key;
            this.width = width;
            this.height = height;
        }

        /**
         * Matches the key ignoring case, so "SERVER_NATIVE" finds RESOLUTION_SERVER_NATIVE; a
         * null, empty or unknown key returns null instead of throwing.
         */
        public static Resolution fromKey(final String key) {
            if (TextUtils.isEmpty(key)) {
                return null;
            } else {
                for (Resolution resolution : values()) {
                    if (resolution.key.equalsIgnoreCase(key)) {
                        return resolution;
                    }
                }
            }

            return null;
        }
    }
}
