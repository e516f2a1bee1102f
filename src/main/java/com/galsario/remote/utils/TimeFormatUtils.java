package com.galsario.remote.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatUtils {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * The time in milliseconds as local date and time; a null pattern uses "yyyy-MM-dd HH:mm".
     */
    public static String format(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern != null ? pattern : DEFAULT_PATTERN, Locale.getDefault()).format(new Date(timeMillis));
    }
}
