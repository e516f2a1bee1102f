/*
 * Device network helpers: one reads the Wi-Fi MAC address with a caller-supplied fallback, the
 * other checks whether any network is up. Both return their fallback when the context is null.
 */
package com.galsario.remote.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {
    private final static Logger logger = LoggerFactory.getLogger("ST-Main");

    /**
     * Returns macAddressSeed in three cases: the context is null, the Wi-Fi service or connection
     * info cannot be read (the exception is printed and swallowed), or the platform reports no
     * address.
     */
    public static String getMacAddress2(Context context, String macAddressSeed) {
        if (context == null) {
            logger.error("context is null");
            return macAddressSeed;
        }

        WifiManager mWifi = null;
        WifiInfo currentWifi = null;
        String macAddress = null;

        try {
            mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            currentWifi = mWifi.getConnectionInfo();
            macAddress = currentWifi.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (macAddress == null) {
            macAddress = macAddressSeed;
        }

        return macAddress;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            logger.error("isNetworkAvailable context is null");
            return false;
        }

        boolean isAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Before Android M the check walks every NetworkInfo and stops at the first connected
            // one. From M onward, any non-null active network counts as available, without
            // checking its connection state.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                for (NetworkInfo ni : cm.getAllNetworkInfo()) {
                    if (ni.isConnected()) {
                        isAvailable = true;
                        break;
                    }
                }
            } else {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    isAvailable = true;
                }
            }
        } else {
            logger.warn("Can't get ConnectivityManager service");
        }
        return isAvailable;
    }
}
