/*
 * Holds the account and login option a login needs, plus a region callback that can be replaced
 * later, built through a nested builder. The builder rejects a missing account, an account with an
 * empty email, or a missing option. Equality and hashing cover all three fields, so replacing the
 * callback after an argument has been compared or used as a hash key changes its identity.
 */
package com.galsario.remote.login2;

import android.text.TextUtils;

import com.galsario.remote.AccountItem;
import com.galsario.remote.region.RegionBean;
import com.galsario.remote.utils.ObjectEquality;

/**
 * the arguments it needs for authentication
 */
public class LoginArgument {
    private final AccountItem account;
    private final LoginOption option;
    private RegionBean callback;

    /**
     * Fields are copied before validation, so every argument that exists has a non-null account
     * with a non-empty email and a non-null option; otherwise build() throws
     * IllegalArgumentException.
     */
    private LoginArgument(Builder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("IllegalArgumentException, LoginArgument Builder should not be null");
        }

        account = builder.account;
        option = builder.option;
        callback = builder.callback;

        if (account == null || TextUtils.isEmpty(account.email)) {
            throw new IllegalArgumentException("IllegalArgumentException, LoginArgument user account should not be null");
        }

        if (option == null) {
            throw new IllegalArgumentException("IllegalArgumentException, LoginArgument option should not be null");
        }
    }

    public AccountItem getAccount() {
        return account;
    }

    public LoginOption getOption() {
        return option;
    }

    /**
     * The only way to change an argument after construction, and it affects equals and hashCode.
     */
    public void setCallback(RegionBean callback) {
        this.callback = callback;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LoginArgument that = (LoginArgument) o;

        return  ObjectEquality.areEqual(this.account, that.account) &&
                ObjectEquality.areEqual(this.option, that.option) &&
                ObjectEquality.areEqual(this.callback, that.callback);
    }

    @Override
    public int hashCode() {
        return ObjectEquality.hashAll(account, option, callback);
    }

    public static class Builder {
        AccountItem account;
        private LoginOption option;
        private RegionBean callback;

        /**
         * Copies all three fields, including the callback, which has no setter of its own on the
         * builder; a null source leaves the builder unchanged.
         */
        public Builder from(LoginArgument loginArgument) {
            if (loginArgument == null) {
                return this;
            }

            account = loginArgument.account;
            option = loginArgument.option;
            callback = loginArgument.callback;

            return this;
        }

        public Builder account(AccountItem account) {
            this.account = account;
            return this;
        }

        public Builder option(LoginOption option) {
            this.option = option;
            return this;
        }

        public LoginArgument build() {
            return new LoginArgument(this);
        }


    }
}
