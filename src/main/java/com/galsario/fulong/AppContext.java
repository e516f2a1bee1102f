package com.galsario.fulong;

/**
 * Entry to what the cloud client knows about the app and the device it runs on.
 */
public final class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    /**
     * What the device tells the cloud about itself.
     */
    public interface Info {
        long getUptime();

        int getCpuCount();

        String getMacAddress();

        AppInfo getPlatform();

        String getHardwareId();

        String getVersion();
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public FulongEnvironment getEnvironment() {
        return FulongEnvironment.getInstance();
    }
}
