/*
 * Persists a cloud account and a temporary account in the same SharedPreferences under separate
 * key sets, with the password encrypted. The outer class strips secrets before choosing the store:
 * a password not to be remembered is cleared first. saveAccount writes a copy without password or
 * token to the cloud keys and the full account to the temporary keys. Both stores share one base
 * that writes email, address and encrypted password, and reads them back into a read-only account.
 */
package com.galsario.remote.login2;

import android.content.SharedPreferences;

import com.galsario.remote.AccountItem;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.crypto.CryptoHelper;
import com.galsario.remote.preference.AppPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceAccountStore implements AccountStore2 {
    private static final Logger logger = LoggerFactory.getLogger("ST-Main");

    private final AccountStore cloudStore;
    private final AccountStore tempStore;

    /**
     * Both stores use the same preferences and crypto helper and differ only in the keys their
     * subclasses set.
     */
    public PreferenceAccountStore(RemoteApp app, AppPreferences appPreferences) {
        CryptoHelper mCryptoHelper = CryptoHelper.getInstance(app);
        cloudStore = new CloudAccountStore(appPreferences.getSharedPreferences(), mCryptoHelper);
        tempStore = new TempAccountStore(appPreferences.getSharedPreferences(), mCryptoHelper);
    }

    /**
     * Always returns a new account, even when nothing is stored; its email and address are then
     * null.
     */
    @Override
    public AccountItem getCloudAccount() {
        return cloudStore.load(null);
    }

    /**
     * When rememberPW is false, a copy with a null password is saved, so the password key is
     * written as null and an earlier stored password no longer loads.
     */
    @Override
    public synchronized void setCloudAccount(AccountItem account, boolean rememberPW) {
        if (rememberPW) {
            cloudStore.save(account);
        } else {
            AccountItem tempAccount = AccountItem.toBuilder(account).setPassword(null).build();
            cloudStore.save(tempAccount);
        }
    }

    @Override
    public AccountItem getTempAccount() {
        return tempStore.load(null);
    }

    @Override
    public void setTempAccount(AccountItem account, boolean rememberPW) {
        if (rememberPW) {
            tempStore.save(account);
        } else {
            AccountItem tempAccount = AccountItem.toBuilder(account).setPassword(null).build();
            tempStore.save(tempAccount);
        }
    }

    /**
     * Each store applies its own edit, so the two writes are independent rather than one atomic
     * change.
     */
    @Override
    public void saveAccount(AccountItem account) {
        logger.trace("");
        AccountItem cloudAccount = AccountItem.toBuilder(account)
                .setPassword(null)
                .setToken(null)
                .build();
        cloudStore.save(cloudAccount);
        tempStore.save(account);
    }

    public static class TempAccountStore extends BaseAccountStore {

        public TempAccountStore(SharedPreferences preferences, CryptoHelper mCryptoHelper) {
            super(preferences, mCryptoHelper);
            emailKey = "SP_KEY_CLOUD_TEMP_EMAIL";
            passwordKey = "SP_KEY_CLOUD_TEMP_PWD";
            addressKey = "SP_KEY_CLOUD_TEMP_ADDRESS";
        }
    }

    public static class CloudAccountStore extends BaseAccountStore {

        public CloudAccountStore(SharedPreferences preferences, CryptoHelper mCryptoHelper) {
            super(preferences, mCryptoHelper);
            emailKey = "SP_KEY_CLOUD_EMAIL";
            passwordKey = "SP_KEY_CLOUD_PWD_ENHANCED";
            addressKey = "SP_KEY_CLOUD_ADDRESS";
        }
    }

    /**
     * Subclasses must assign all three keys in their constructors before save or load runs; the
     * key choice is the only difference between the two stores.
     */
    public static abstract class BaseAccountStore implements AccountStore {
        private final SharedPreferences preferences;
        private final CryptoHelper crypto;

        protected String emailKey;
        protected String passwordKey;
        protected String addressKey;

        public BaseAccountStore(SharedPreferences preferences, CryptoHelper crypto) {
            this.preferences = preferences;
            this.crypto = crypto;
        }

        @Override
        public void save(AccountItem account) {
            if (account == null) return;

            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(emailKey, account.email);
            edit.putString(addressKey, account.serverUrl);
            // Without a crypto helper, the password key is left untouched on save.
            if (crypto != null) {
                putEncrypted(edit, passwordKey, account.password);
            }
            edit.apply();
        }

        @Override
        public AccountItem load(AccountItem account) {
            String email = preferences.getString(emailKey, null);
            String address = preferences.getString(addressKey, null);
            String password = getDecrypted(preferences, passwordKey);
            // The passed account is ignored and replaced; every loaded account is read-only.
            account = new AccountItem.AccountItemBuilder()
                    .setEmail(email)
                    .setPassword(password)
                    .setServerUrl(address)
                    .setReadOnly(true)
                    .build();
            return account;
        }

        /**
         * An encryption failure is logged and stores null instead of the plain text, so a failed
         * save drops the password rather than keeping the old one.
         */
        private void putEncrypted(SharedPreferences.Editor preferences, String key, String value) {
            String toSave = null;
            if (value != null) {
                try {
                    toSave = crypto.encrypt(value);
                } catch (Exception e) {
                    logger.warn("Encrypt failed, exception:\n", e);
                }
            }
            preferences.putString(key, toSave);
        }

        /**
         * Any decryption failure is logged and yields null, so callers see a missing password
         * rather than an exception.
         */
        private String getDecrypted(SharedPreferences preferences, String key) {
            String enc = preferences.getString(key, null);
            try {
                return crypto.decrypt(enc);
            } catch (Exception e) {
                logger.warn("Decrypt failed, exception:\n", e);
            }
            return null;
        }
    }
}
