/*
 * Serves app-wide preference answers: compact mode and hints read and write through
 * AppPreferences, while the remaining switches return fixed values. The client id is kept
 * encrypted in the preferences and recreated from the system id when it is missing or cannot be
 * decrypted. Per-account preferences come from a UserPrefs built for the given account.
 */
package com.galsario.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galsario.remote.crypto.CryptoHelper;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.utils.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHintPreferences implements HintPreferences {

    private static final Logger LOGGER = LoggerFactory.getLogger("ST-Main");

    private final RemoteApp remoteApp;
    private final AppPreferences appPreferences;
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public DefaultHintPreferences(RemoteApp remoteApp, AppPreferences appPreferences, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.remoteApp = remoteApp;
        this.appPreferences = appPreferences;
        this.listener = listener;
        // The optional listener is attached to the same SharedPreferences that
        // getSharedPreferences returns, so it sees changes made through this class.
        if(listener != null)
            appPreferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return appPreferences.getSharedPreferences();
    }

    /**
     * When no id is stored, a fresh one is generated and stored encrypted; if encryption fails the
     * plain id is still returned but nothing is stored, so the next call generates again.
     */
    @Override
    public String getClientUuid() {
        String uuid = null;
        String uuid_e = appPreferences.getEncryptedClientUuid();

        if (TextUtils.isEmpty(uuid_e)) {
            uuid = SystemInfo.getUuid(remoteApp);

            try {
                uuid_e = CryptoHelper.getInstance(remoteApp).encrypt(uuid);
                appPreferences.setEncryptedClientUuid(uuid_e);
            } catch (Exception e) {
                LOGGER.error("Encrypt client UUID failed, exception:\n", e);
            }
        } else {
            try {
                // A successful decrypt returns here; the finally block still runs but does nothing
                // because uuid is non-empty.
                uuid = CryptoHelper.getInstance(remoteApp).decrypt(uuid_e);
                if (!TextUtils.isEmpty(uuid)) {
                    return uuid;
                }
            } catch (Exception e) {
                LOGGER.error("Can't decrypt last client UUID, exception:\n", e);
            } finally {
                // Stored value is unusable: clear it and generate a new one
                if (TextUtils.isEmpty(uuid)) {
                    appPreferences.setEncryptedClientUuid("");
                    uuid = getClientUuid();
                }
            }
        }

        return uuid;
    }

    @Override
    public boolean isCompactMode() {
        return appPreferences.isCompactMode();
    }

    @Override
    public boolean isHintsEnabled() {
        return appPreferences.isHintsEnabled();
    }

    @Override
    public boolean isReportEnabled() {
        // The report, beta and cloud switches are fixed off; the other feature switches below are
        // fixed on and ignore stored preferences.
        return false;
    }

    @Override
    public boolean isBetaEnabled() { return false; }

    @Override
    public boolean isSosEnabled() {
        return true;
    }

    @Override
    public boolean isFileTransferEnabled() {
        return true;
    }

    @Override
    public boolean isCloudEnabled() {
        return false;
    }

    @Override
    public boolean isAccessEnabled() {
        return true;
    }

    @Override
    public boolean isPurchaseEnabled() {
        return true;
    }

    @Override
    public boolean isQuitOnBackgroundTimeout() {
        return true;
    }

    @Override
    public boolean isQuitOnIdleTimeout() {
        return true;
    }

    @Override
    public boolean isFeatureEnabled() {
        return true;
    }

    @Override
    public void setHintsEnabled(boolean b) {
        // The boolean is boxed before it is handed to AppPreferences.
        appPreferences.setHintsEnabled(Boolean.valueOf(b));
    }

    @Override
    public void setCompactMode(boolean b) {
        appPreferences.setCompactMode(b);
    }

    @Override
    public SharedPreferences createPreferences(Context context, AccountItem preferenceScope) {
        UserPrefs userPrefs = new UserPrefs(context, preferenceScope);
        return userPrefs.getPrefs();
    }
}
