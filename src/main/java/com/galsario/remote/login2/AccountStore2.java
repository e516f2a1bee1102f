/*
 * Declares storage for two login accounts, a cloud one and a temporary one, plus a combined save.
 */
package com.galsario.remote.login2;

import com.galsario.remote.AccountItem;

public interface AccountStore2 {

    AccountItem getCloudAccount();

    void setCloudAccount(AccountItem account, boolean rememberPW);

    AccountItem getTempAccount();

    void setTempAccount(AccountItem account, boolean rememberPW);

    void saveAccount(AccountItem account);
}
