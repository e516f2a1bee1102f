package com.galsario.remote.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facts about this device and app build. init() must run once at start for the values that need
 * a context (device type, hardware id).
 */
public class SystemInfo {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    /**
     * Device types as the cloud counts them.
     */
    private static final int DEV_TYPE_PHONE = 1;
    private static final int DEV_TYPE_TABLET = 2;

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("app version not found:\n", e);
            return null;
        }
    }

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int getDevType() {
        if (appContext != null) {
            int size = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return DEV_TYPE_TABLET;
            }
        }
        return DEV_TYPE_PHONE;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getHardwareId() {
        if (appContext == null) {
            return null;
        }
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A new random identifier for this installation; the caller keeps it.
     */
    public static String getUuid(Context context) {
        return UUID.randomUUID().toString();
    }
}
