/*
 * Stores login accounts as AccountInfo records through ActivityHelper's account DAO, found by
 * email together with a lower-cased server address. save adds the signed-in user's display name
 * and the current login mode, then updates the matching record or inserts a new one. load turns a
 * matching record back into a read-only AccountItem. Both methods lower-case the server address
 * before the lookup, so a record matches whatever case its server address had.
 */
package com.galsario.remote.login2;

import android.content.Context;
import android.text.TextUtils;

import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.remote.AccountItem;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.utils.ActivityHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理账户存储实体对象
 *
 */
public class AccountPersister implements AccountStore {
    private final Logger logger = LoggerFactory.getLogger("ST-Persister");
    private final ActivityHelper store;
    private Context context;

    /**
     * A null context is rejected at once, because both the helper and the later application
     * lookups depend on it.
     */
    public AccountPersister(Context context) {
        if (context == null)
            throw new IllegalArgumentException("IllegalArgumentException, context should not be null");
        this.context = context;
        this.store = new ActivityHelper(context);
    }

    @Override
    public void save(AccountItem account) {
        if (account == null)
            return;
        // The application context is cast to RemoteApp, so this works only inside that application
        // class.
        RemoteApp app = (RemoteApp) context.getApplicationContext();
        LoginController2 auth = app.getSettings();
        AppPreferences prefs = new AppPreferences(context);
        FulongVerifyJson.FulongUserJson user = auth.getUserInfo();
        // Without user info from the login controller, the name is stored as "--".
        String name = user != null ? user.getName() : "--";
        String email = account.email;
        String password = account.password;
        // serverUrl is lower-cased without a null check here, while load accepts a null server.
        String serverUrl = account.serverUrl.toLowerCase();

        AccountInfo temp = new AccountInfo.Builder().
                setGateway(serverUrl).
                setName(name).
                setEmail(email).
                setPassword(password).
                setType(prefs.getLoginMode()).
                build();
        AccountInfo local = store.findAccount(email, serverUrl);
        if (local != null) {
            // An existing record keeps its gateway but takes the new name, email, password, type
            // and a fresh timestamp. A new record gets its timestamp set just before the insert.
            copyFields(local, temp);
            store.getAccountDao().update(local);
        } else {
            temp.setTimestamp(System.currentTimeMillis());
            store.getAccountDao().insert(temp);
        }
    }

    @Override
    public AccountItem load(AccountItem account) {
        AccountItem localAccount = null;
        if (account == null)
            return null;
        // Without an email no lookup is made and null is returned, the same result as when no
        // record matches.
        if (TextUtils.isEmpty(account.email)) {
            return null;
        }

        AccountInfo result = store.findAccount(account.email, account.serverUrl == null ? null : account.serverUrl.toLowerCase());
        if (result != null) {

            localAccount = result.toAccountItemBuilder().setReadOnly(true).build();
        }
        return localAccount;
    }

    private void copyFields(AccountInfo info, AccountInfo src) {
        info.setName(src.getName());
        info.setEmail(src.getEmail());
        info.setPassword(src.getPassword());
        info.setTimestamp(System.currentTimeMillis());
        info.setType(src.getType());
    }
}
