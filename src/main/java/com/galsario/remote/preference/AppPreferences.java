package com.galsario.remote.preference;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The application's settings, kept in the default shared preferences so that the settings screens
 * and this class read the same values. One getter and, where something writes it, one setter per
 * stored value.
 */
public class AppPreferences {
    private static final String KEY_LOGIN_MODE = "SP_KEY_LOGIN_MODE";
    private static final String KEY_REMEMBER_ME = "SP_KEY_REMEMBER_ME";
    private static final String KEY_SITE_URL = "SP_KEY_SITE_URL";
    private static final String KEY_FQDN = "SP_KEY_FQDN";
    private static final String KEY_DEFAULT_ADDRESS = "SP_KEY_DEFAULT_ADDRESS";
    private static final String KEY_CLIENT_VERSION = "SP_KEY_CLIENT_VERSION";
    private static final String KEY_PROXY_ENABLED = "SP_KEY_PROXY_ENABLED";
    private static final String KEY_PROXY_USER = "SP_KEY_PROXY_USER";
    private static final String KEY_PROXY_PASSWORD = "SP_KEY_PROXY_PASSWORD";
    private static final String KEY_VERIFY_CERT = "SP_KEY_VERIFY_CERT";
    private static final String KEY_TRUST_DEVICE = "SP_KEY_TRUST_DEVICE";
    private static final String KEY_SAVE_ENABLED = "SP_KEY_SAVE_ENABLED";
    private static final String KEY_SUPPORTED = "SP_KEY_SUPPORTED";
    private static final String KEY_CLIENT_UUID = "SP_KEY_CLIENT_UUID";
    private static final String KEY_COMPACT_MODE = "SP_KEY_COMPACT_MODE";
    private static final String KEY_HINTS_ENABLED = "SP_KEY_HINTS_ENABLED";
    private static final String KEY_DEVELOPMENT_MODE = "SP_KEY_DEVELOPMENT_MODE";
    /**
     * The keys that the settings screens store under (their R.string.pref*_key_* values).
     */
    private static final String KEY_ALLOW_UNTRUSTED_CERT = "pref_key_allow_ignore_untrusted_certificate";
    private static final String KEY_DEBUG_MODE = "prefs_key_debug_mode";
    private static final String KEY_DEV_BACKEND = "prefs_key_dev_backend";
    private static final String KEY_RUN_IN_BACKGROUND = "prefs_key_runin_background";
    private static final String KEY_BACKGROUND_FILE = "SP_KEY_RUN_BACKGROUND_FILE";
    private static final String KEY_AUTO_RENAME = "SP_KEY_AUTO_RENAME";
    private static final String KEY_NETWORK_DEGRADATION = "SP_KEY_NETWORK_DEGRADATION";
    private static final String KEY_DISCONNECT_COUNT = "SP_KEY_DISCONNECT_COUNT";
    private static final String KEY_LOCK_SCREEN = "SP_KEY_LOCK_SCREEN";
    private static final String KEY_SHOW_RATING = "SP_KEY_SHOW_RATING";
    private static final String KEY_SHOW_SHARE = "SP_KEY_SHOW_SHARE";

    /**
     * Thirty minutes, the same period as the app's own background exit.
     */
    private static final String DEFAULT_TIMEOUT = "1800";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    /**
     * 0 signs in with email and password, 1 with the single sign-on page (password optional).
     */
    public int getLoginMode() {
        return prefs.getInt(KEY_LOGIN_MODE, 0);
    }

    public void setLoginMode(int mode) {
        prefs.edit().putInt(KEY_LOGIN_MODE, mode).apply();
    }

    public Boolean getRememberMe() {
        return prefs.getBoolean(KEY_REMEMBER_ME, false);
    }

    public void setRememberMe(boolean remember) {
        prefs.edit().putBoolean(KEY_REMEMBER_ME, remember).apply();
    }

    /**
     * The address of the cloud site the API calls go to.
     */
    public String getSiteUrl() {
        return prefs.getString(KEY_SITE_URL, "");
    }

    /**
     * The host asked for the region of an account (global lookup).
     */
    public String getFqdn() {
        return prefs.getString(KEY_FQDN, "");
    }

    public void setFqdn(String fqdn) {
        prefs.edit().putString(KEY_FQDN, fqdn).apply();
    }

    public boolean getDefaultAddress() {
        return prefs.getBoolean(KEY_DEFAULT_ADDRESS, true);
    }

    public String getClientVersionOverride() {
        return prefs.getString(KEY_CLIENT_VERSION, null);
    }

    public boolean isProxyEnabled() {
        return prefs.getBoolean(KEY_PROXY_ENABLED, true);
    }

    public void setProxyEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PROXY_ENABLED, enabled).apply();
    }

    public String getProxyUserName() {
        return prefs.getString(KEY_PROXY_USER, null);
    }

    public void setProxyUserName(String user) {
        prefs.edit().putString(KEY_PROXY_USER, user).apply();
    }

    /**
     * The proxy password as CryptoHelper encrypted it; callers decrypt it.
     */
    public String getEncryptedProxyPassword() {
        return prefs.getString(KEY_PROXY_PASSWORD, null);
    }

    public void setEncryptedProxyPassword(String encrypted) {
        prefs.edit().putString(KEY_PROXY_PASSWORD, encrypted).apply();
    }

    public boolean isAllowIgnoreUntrustedCertificate() {
        return prefs.getBoolean(KEY_ALLOW_UNTRUSTED_CERT, false);
    }

    public void setVerifyCert(boolean verify) {
        prefs.edit().putBoolean(KEY_VERIFY_CERT, verify).apply();
    }

    public boolean isTrustDevice() {
        return prefs.getBoolean(KEY_TRUST_DEVICE, false);
    }

    public void setTrustDevice(boolean trust) {
        prefs.edit().putBoolean(KEY_TRUST_DEVICE, trust).apply();
    }

    public boolean isSaveEnabled() {
        return prefs.getBoolean(KEY_SAVE_ENABLED, false);
    }

    public void setSaveEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SAVE_ENABLED, enabled).apply();
    }

    public void setSupported(Boolean supported) {
        prefs.edit().putBoolean(KEY_SUPPORTED, supported).apply();
    }

    public String getEncryptedClientUuid() {
        return prefs.getString(KEY_CLIENT_UUID, "");
    }

    public void setEncryptedClientUuid(String encrypted) {
        prefs.edit().putString(KEY_CLIENT_UUID, encrypted).apply();
    }

    public boolean isCompactMode() {
        return prefs.getBoolean(KEY_COMPACT_MODE, false);
    }

    public void setCompactMode(boolean compact) {
        prefs.edit().putBoolean(KEY_COMPACT_MODE, compact).apply();
    }

    public boolean isHintsEnabled() {
        return prefs.getBoolean(KEY_HINTS_ENABLED, true);
    }

    public void setHintsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_HINTS_ENABLED, enabled).apply();
    }

    public boolean isDebugMode() {
        return prefs.getBoolean(KEY_DEBUG_MODE, false);
    }

    public boolean isDevBackendEnabled() {
        return prefs.getBoolean(KEY_DEV_BACKEND, false);
    }

    public boolean isDevelopmentMode() {
        return prefs.getBoolean(KEY_DEVELOPMENT_MODE, false);
    }

    /**
     * Seconds a session may stay in the background, as the settings list stores it.
     */
    public String getBackgroundTimeout(Context context) {
        return prefs.getString(KEY_RUN_IN_BACKGROUND, DEFAULT_TIMEOUT);
    }

    /**
     * Seconds a file transfer may stay in the background.
     */
    public String getBackgroundFileTimeout(Context context) {
        return prefs.getString(KEY_BACKGROUND_FILE, DEFAULT_TIMEOUT);
    }

    /**
     * Whether a transferred file whose name is taken gets a numbered name rather than replacing.
     */
    public boolean isAutoRenameEnabled(Context context) {
        return prefs.getBoolean(KEY_AUTO_RENAME, true);
    }

    public boolean isNetworkDegradationEnabled() {
        return prefs.getBoolean(KEY_NETWORK_DEGRADATION, false);
    }

    public int getDisconnectCount() {
        return prefs.getInt(KEY_DISCONNECT_COUNT, 0);
    }

    public void setDisconnectCount(int count) {
        prefs.edit().putInt(KEY_DISCONNECT_COUNT, count).apply();
    }

    public boolean isLockScreenAllowed() {
        return prefs.getBoolean(KEY_LOCK_SCREEN, false);
    }

    public void setShowRating(boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_RATING, show).apply();
    }

    public void setShowShare(boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_SHARE, show).apply();
    }
}
