/*
 * Handles the standard form, where the user types the account. populate copies the stored cloud
 * account into the widgets, and isChanged compares the typed email against that account. Saving
 * and reading are inherited unchanged.
 */
package com.galsario.remote.login;

import android.text.TextUtils;

import com.galsario.remote.AccountItem;

public class StandardLoginHandler extends BaseLoginHandler {

    public StandardLoginHandler(boolean persistOnSave, boolean persistLocal, boolean storeOnRead, boolean storeFlag, boolean hideFields) {
        super(persistOnSave, persistLocal, storeOnRead, storeFlag, hideFields);
    }

    @Override
    public void populate(LoginForm form) {
        if (form == null)
            return;
        // The result is used without a null check, so the store must return an account object,
        // even if its fields are empty.
        AccountItem localAccount = form.sessionRef.getCloudAccount();
        String email = localAccount.email;
        String pwd = localAccount.password;
        String domain = localAccount.serverUrl;
        try {
            // With hideFields set, email and domain are blanked, but the password is still filled
            // in.
            form.userEdit.setText(hideFields ? "" : email);
            form.domainEdit.setText(hideFields ? "" : domain);
            form.passwordEdit.setText((!TextUtils.isEmpty(pwd)) ? pwd : "");
            form.rememberCheck.setChecked(form.prefs.getRememberMe());
            form.rememberCheck.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void save(LoginForm form) {
        super.save(form);
    }

    @Override
    public AccountItem readAccount(LoginForm form) {
        return super.readAccount(form);
    }

    @Override
    public boolean isChanged(LoginForm form) {
        String email = form.userEdit.getText().toString().trim().toLowerCase();

        AccountItem account = new AccountItem.AccountItemBuilder().setReadOnly(true).setEmail(email).build();
        // Only the trimmed, lower-cased email is compared, so editing only the domain or password
        // reports no change.
        return !form.sessionRef.getCloudAccount().equalsEmail((Object) account);
    }
}
