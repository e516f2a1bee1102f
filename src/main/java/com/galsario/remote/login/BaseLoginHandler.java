/*
 * Supplies the default behaviour shared by the login handlers. It reads an account from the form's
 * three text fields, can cache that account as the temporary account, and on save copies the
 * temporary account into the cloud account. Here populate does nothing and isChanged always
 * reports no change. The five flags are fixed at construction, and LoginForm's builder passes them
 * by position.
 */
package com.galsario.remote.login;

import com.galsario.remote.AccountItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLoginHandler implements LoginHandler {
    protected final static Logger logger = LoggerFactory.getLogger("ST-Remote");

    protected boolean persistOnSave = false; // 提交时是否存储
    protected boolean persistLocal;
    protected boolean storeOnRead = false; // 读取用户输入时，是否同步临时存储
    protected boolean storeFlag = false;
    protected boolean hideFields = false;

    public BaseLoginHandler(boolean persistOnSave, boolean persistLocal, boolean storeOnRead, boolean storeFlag, boolean hideFields) {
        this.persistOnSave = persistOnSave;
        this.persistLocal = persistLocal;

        this.storeOnRead = storeOnRead;
        this.storeFlag = storeFlag;
        this.hideFields = hideFields;
    }

    @Override
    public void save(LoginForm form) {
        // save stores the temporary account, not the current text fields. The temporary account is
        // filled by readAccount when storeOnRead is set.
        if (form == null)
            return;
        AccountItem account = form.sessionRef.getTempAccount();
        if (persistOnSave) {
            form.sessionRef.setCloudAccount(account, form.prefs.getRememberMe());
        }
    }

    @Override
    public AccountItem readAccount(LoginForm form) {
        // Email and domain are trimmed and lower-cased; the password is taken exactly as typed.
        String email = form.userEdit.getText().toString().trim().toLowerCase();
        String password = form.passwordEdit.getText().toString();
        String domain = form.domainEdit.getText().toString().trim().toLowerCase();
        // Auto sign-in is turned on only when the stored login mode equals 1.
        AccountItem account = new AccountItem.AccountItemBuilder().setEmail(email).setPassword(password).setServerUrl(domain).setReadOnly(true).setAutoSignIn(form.prefs.getLoginMode() == 1).build();
        if (storeOnRead)
            form.sessionRef.setTempAccount(account, storeFlag);
        return account;
    }

    @Override
    public void populate(LoginForm form) {
        return;
    }

    @Override
    public boolean isChanged(LoginForm form) {
        return false;
    }
}
