package com.galsario.fulong;

/**
 * Kinds of application and operating system known to the cloud API. code is the number the API uses
 * in a computer's "os" field, extraCode the one in its "extra_info.os" field, appId the name sent in
 * the User-Agent.
 */
public enum AppInfo {
    UNDEFINED(-1, -1, ""),
    ANDROID(2, 2, "android"),
    MAC(3, 3, "mac"),
    LINUX(4, 4, "linux"),
    WINDOWS(5, 5, "windows");

    public final int code;
    public final int extraCode;
    public final String appId;

    AppInfo(int code, int extraCode, String appId) {
        this.code = code;
        this.extraCode = extraCode;
        this.appId = appId;
    }

    public static AppInfo fromCode(int code) {
        for (AppInfo info : values()) {
            if (info.code == code) {
                return info;
            }
        }
        return UNDEFINED;
    }

    public static AppInfo fromExtraCode(int extraCode) {
        for (AppInfo info : values()) {
            if (info.extraCode == extraCode) {
                return info;
            }
        }
        return UNDEFINED;
    }
}
