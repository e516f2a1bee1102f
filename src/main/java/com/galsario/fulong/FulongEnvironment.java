package com.galsario.fulong;

import android.os.Build;

/**
 * The device and app values that go into every request (version, platform, MAC address).
 */
public final class FulongEnvironment {
    private static final FulongEnvironment INSTANCE = new FulongEnvironment();

    private AppContext.Info clientInfo;

    public static FulongEnvironment getInstance() {
        return INSTANCE;
    }

    public void setClientInfo(AppContext.Info clientInfo) {
        this.clientInfo = clientInfo;
    }

    public AppContext.Info getClientInfo() {
        return clientInfo;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The Android release, e.g. "13". */
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
