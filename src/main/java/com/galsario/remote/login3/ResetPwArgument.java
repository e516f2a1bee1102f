/*
 * An immutable pair of an account and its login options, built through ResetPwBuilder, whose build
 * call checks both parts. Equality and hashing use the two values.
 */
package com.galsario.remote.login3;

import android.text.TextUtils;

import com.galsario.remote.AccountItem;
import com.galsario.remote.utils.ObjectEquality;

public class ResetPwArgument {

    private final AccountItem account;
    private final LoginOption option;

    public AccountItem getAccount() {
        return account;
    }

    public LoginOption getOption() {
        return option;
    }

    /**
     * Checks run in order: null builder, then the account and its email, then the option; the
     * first failure throws.
     */
    private ResetPwArgument(ResetPwBuilder builder) {
        if (builder != null) {
            this.account = builder.account;
            this.option = builder.option;
        } else {
            throw new IllegalArgumentException("IllegalArgumentException, ResetPwArgument Builder should not be null");
        }

        // An account with a null or empty email is refused just like a missing account.
        if (account == null || TextUtils.isEmpty(account.email)) {
            throw new IllegalArgumentException("IllegalArgumentException, ResetPwArgument user account should not be null");
        }

        if (option == null) {
            throw new IllegalArgumentException("IllegalArgumentException, ResetPwArgument option should not be null");
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResetPwArgument that = (ResetPwArgument) o;

        // Delegates to the account's and option's own equality, so two arguments with equal
        // accounts and options match.
        return ObjectEquality.areEqual(this.account, that.account)
                && ObjectEquality.areEqual(this.option, that.option);
    }

    @Override
    public int hashCode() {
        return ObjectEquality.hashAll(new Object[]{
                account,
                option
        });
    }

    /**
     * Both fields start null, so build throws unless setAccount and setOption were called with
     * acceptable values.
     */
    public static class ResetPwBuilder {
        private AccountItem account;
        private LoginOption option;

        public ResetPwBuilder setAccount(AccountItem account) {
            this.account = account;
            return this;
        }

        public ResetPwBuilder setOption(LoginOption option) {
            this.option = option;
            return this;
        }

        public ResetPwArgument build () {
            return new ResetPwArgument(this);
        }
    }

}
