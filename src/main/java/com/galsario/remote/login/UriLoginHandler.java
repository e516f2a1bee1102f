/*
 * Fills the login form from a link target and does nothing when the target is missing or invalid.
 * Before it writes the widgets, it stops and cancels any session that is logging in or logged in.
 * isChanged always returns true.
 */
package com.galsario.remote.login;

import android.text.TextUtils;

import com.galsario.remote.AccountItem;
import com.galsario.remote.link.LinkTarget;
import com.galsario.remote.login2.RemoteSession;

/**
 * URI方式登陆表单处理:
 * <p>
 * 表单参数由链接配置填入，未带密码时使用本地账户的密码</p>
 */
public class UriLoginHandler extends BaseLoginHandler {
    /**
     * Starts true and stays true when the link target is missing or invalid, because populate
     * returns before it changes this field.
     */
    private boolean editable = true;
    private final LinkTarget config;

    public UriLoginHandler(LinkTarget config, boolean persistOnSave, boolean persistLocal, boolean storeOnRead, boolean storeFlag, boolean hideFields) {
        super(persistOnSave, persistLocal, storeOnRead, storeFlag, hideFields);
        this.config = config;
    }

    @Override
    public void populate(LoginForm form) {
        if (form == null)
            return;
        if (config == null || !config.isValid())
            return;

        // A locked link makes the form read-only: save does nothing and readAccount skips the
        // temporary store.
        editable = !config.isLocked();

        // A null support flag leaves the stored preference as it is.
        Boolean supportB218 = config.isSupported();
        if (supportB218 != null)
            form.prefs.setSupported(supportB218);

        AccountItem localAccount = form.sessionRef.getCloudAccount();
        // Only the user name is lower-cased; the server address is kept as the link gives it.
        String email = config.getUser() != null ? config.getUser().toLowerCase() : null;
        String pwd = config.getPassword();
        String center = config.getServerAddress();
        // If the link has no password, the local account's password fills it in, but only for the
        // same server. Otherwise it stays empty.
        if (TextUtils.isEmpty(pwd)) {
            pwd = isSameServer(localAccount.serverUrl, center) ? localAccount.password : "";
        }
        AccountItem account = new AccountItem.AccountItemBuilder().setEmail(email).setPassword(pwd).setReadOnly(true).build();
        account.serverUrl = center;

        logger.trace("account:{}", account);

        // For a session that is logging in or logged in, stopLogin and then cancelLogin are both
        // called; sessions in other states are left alone.
        RemoteSession.SessionState state = form.session.getState();
        switch(state) {
        case ST_LOGGING:
        case ST_LOGGED:
            form.session.stopLogin();
            form.session.cancelLogin();
            break;
        default:
            break;
        }

        try {
            form.userEdit.setText((!TextUtils.isEmpty(account.email)) ? account.email : "");
            form.passwordEdit.setText((!TextUtils.isEmpty(account.password)) ? account.password : "");
            // hideFields blanks only the domain here; the user and password from the link are
            // always shown.
            form.domainEdit.setText(hideFields ? "" : account.serverUrl);
            form.rememberCheck.setChecked(form.prefs.getRememberMe());
            // The remember box is enabled only for unlocked links.
            form.rememberCheck.setEnabled(editable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two nulls count as the same server and one null never matches. Otherwise surrounding spaces
     * and letter case are ignored, so "ABC " and "abc" match.
     */
    private static boolean isSameServer(String local, String center) {
        if (local == null || center == null)
            return local == center;
        return local.trim().equalsIgnoreCase(center.trim());
    }

    @Override
    public void save(LoginForm form) {
        if (editable)
            super.save(form);
    }

    @Override
    public AccountItem readAccount(LoginForm form) {
        // When locked, the account is rebuilt from the widgets without the auto sign-in flag that
        // the base version takes from the login mode.
        if (editable)
            return super.readAccount(form);
        String email = form.userEdit.getText().toString().trim().toLowerCase();
        String password = form.passwordEdit.getText().toString();
        String domain = form.domainEdit.getText().toString().trim().toLowerCase();
        AccountItem account = new AccountItem.AccountItemBuilder().setEmail(email).setPassword(password).setServerUrl(domain).setReadOnly(true).build();
        return account;
    }

    @Override
    public boolean isChanged(LoginForm form) {
        return true;
    }
}
