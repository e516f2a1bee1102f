package com.galsario.remote.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.InputDevice;

import androidx.preference.PreferenceManager;

/**
 * Device capabilities and the device-wide preferences (input modes, orientation lock).
 */
public class DeviceUtils {

    /**
     * Devices below Android 5.0 cannot run the remote engine.
     */
    public static boolean isUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True when a game controller is attached.
     */
    public static boolean isGamepadDevice() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Network degradation needs the connectivity callbacks of Android 5.0.
     */
    public static boolean isNetworkDegradationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
