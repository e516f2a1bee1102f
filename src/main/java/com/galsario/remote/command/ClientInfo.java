/*
 * Supplies device and app details to the AppContext.Info interface and is created only through the
 * nested Builder. The constructor requires either a Context or explicit values for platform, MAC
 * address and version. The MAC address and version getters return the stored value when present
 * and otherwise query the Context-backed utilities. Uptime, CPU count and hardware id are read
 * fresh on every call.
 */
package com.galsario.remote.command;

import android.content.Context;
import android.os.SystemClock;

import com.galsario.fulong.AppContext;
import com.galsario.fulong.AppInfo;
import com.galsario.remote.utils.NetworkUtils;
import com.galsario.remote.utils.SystemInfo;

public class ClientInfo implements AppContext.Info {

    private final Context context;
    private final String version;
    private final AppInfo platform;
    private final String macAddress;

    private ClientInfo(Builder builder) {
	if (builder == null) {
	    throw new IllegalArgumentException("Os builder should not null");
	}
	this.context = builder.context;
	this.platform = builder.platform;
	this.macAddress = builder.macAddress;
	this.version = builder.version;
	// Without a Context, each explicit value must be set, because the MAC address and version
	// fallbacks would otherwise call into a null Context.
	if (context == null && platform == null) {
	    throw new IllegalArgumentException("Context or platformCode should not null");
	}
	if (context == null && macAddress == null) {
	    throw new IllegalArgumentException("Context or macAddress should not null");
	}
	if (context == null && version == null) {
	    throw new IllegalArgumentException("Context or version should not null");
	}
    }

    @Override
    public long getUptime() {
	// Milliseconds since boot, not counting deep sleep, so the value changes between calls.
	return SystemClock.uptimeMillis();
    }

    @Override
    public int getCpuCount() {
	return SystemInfo.getCpuCoreCount();
    }

    @Override
    public String getMacAddress() {
	// The second argument is a fixed default string handed to the utility along with the Context.
	return macAddress != null ? macAddress : NetworkUtils.getMacAddress2(context, "00:00:00:00:00:00");
    }

    @Override
    public AppInfo getPlatform() {
	return platform;
    }

    @Override
    public String getHardwareId() {
	return SystemInfo.getHardwareId();
    }

    @Override
    public String getVersion() {
	// Uses the application context rather than the one passed to the Builder.
	return version != null ? version : SystemInfo.getAppVersion(context.getApplicationContext());
    }

    public static class Builder {
	private Context context;
	/**
	 * Defaults to ANDROID, so the platform check in the constructor passes unless this is set to
	 * null.
	 */
	private AppInfo platform = AppInfo.ANDROID;
	private String macAddress;
	private String version;

	public Builder() {
	    super();
	}

	public Builder(Context context) {
	    this.context = context;
	}

	public AppContext.Info build() {
	    return new ClientInfo(this);
	}
    }
}
