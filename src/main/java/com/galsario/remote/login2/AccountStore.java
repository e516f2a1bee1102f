/*
 * Saves an account and loads the stored copy that matches a given account.
 */
package com.galsario.remote.login2;

import com.galsario.remote.AccountItem;

public interface AccountStore {
    public abstract void save(AccountItem account);

    public abstract AccountItem load(AccountItem account);
}
