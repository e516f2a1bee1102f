/*
 * Carries the switches that steer a login beyond email and password, such as automatic login,
 * saving the password, address choice, a global lookup and single sign-on. An option is built
 * through a nested builder whose only check is that a global lookup comes with both an fqdn and a
 * lookup version. Three fields can still be changed by setters after build. Equality and hashing
 * cover every field.
 */
package com.galsario.remote.login2;

import android.text.TextUtils;

import com.galsario.remote.utils.ObjectEquality;

import java.io.Serializable;

/**
 * There are more options for authentication, not only for login with loginId and Pw.
 *
 * such as using SSO, use the DefaultAddress, skip the Verification...
 */
public class LoginOption implements Serializable {
    private boolean autoLogin;
    private boolean rememberPassword;
    private String loginAddress;
    private boolean skipVerification;
    private boolean defaultAddress;
    private boolean globalLookUp;
    private String fqdn;
    private String lookUpVersion;
    private boolean sso;

    /**
     * Fields are copied before the check, and the check runs only when globalLookUp is true; with
     * it false, fqdn and lookUpVersion may be null or empty. Example: globalLookUp(true).fqdn("a")
     * without lookUpVersion makes build() throw IllegalArgumentException.
     */
    private LoginOption(Builder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("IllegalArgumentException, LoginOption Builder should not be null");
        }
        autoLogin = builder.autoLogin;
        rememberPassword = builder.rememberPassword;
        loginAddress = builder.loginAddress;
        skipVerification = builder.skipVerification;
        defaultAddress = builder.defaultAddress;
        globalLookUp = builder.globalLookUp;
        fqdn = builder.fqdn;
        lookUpVersion = builder.lookUpVersion;
        sso = builder.sso;

        if (globalLookUp && (TextUtils.isEmpty(fqdn) || TextUtils.isEmpty(lookUpVersion))) {
            throw new IllegalArgumentException("IllegalArgumentException, LoginOption if enabled GlobalLookUp, fqdn and version" +
                    " for LookUp should not be null");
        }
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public boolean isRememberPassword() {
        return rememberPassword;
    }

    public String getLoginAddress() {
        return loginAddress;
    }

    public boolean isSkipVerification() {
        return skipVerification;
    }

    public boolean isDefaultAddress() {
        return defaultAddress;
    }

    public boolean isGlobalLookUp() {
        return globalLookUp;
    }

    public boolean isSso() {
        return sso;
    }

    /**
     * These three setters make an option mutable after build, and each changes equals and
     * hashCode. An option held in a hashed collection, or inside a LoginArgument used as a key,
     * should not be changed there.
     */
    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    public void setLoginAddress(String loginAddress) {
        this.loginAddress = loginAddress;
    }

    public void setSkipVerification(boolean skipVerification) {
        this.skipVerification = skipVerification;
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getLookUpVersion() {
        return lookUpVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LoginOption that = (LoginOption) o;

        // Booleans are boxed for the shared helper; the field order matches hashCode.
        return ObjectEquality.areEqual(this.autoLogin, that.autoLogin) &&
               ObjectEquality.areEqual(this.rememberPassword, that.rememberPassword) &&
               ObjectEquality.areEqual(this.loginAddress, that.loginAddress) &&
               ObjectEquality.areEqual(this.skipVerification, that.skipVerification) &&
               ObjectEquality.areEqual(this.defaultAddress, that.defaultAddress) &&
               ObjectEquality.areEqual(this.globalLookUp, that.globalLookUp) &&
               ObjectEquality.areEqual(this.fqdn, that.fqdn) &&
               ObjectEquality.areEqual(this.lookUpVersion, that.lookUpVersion) &&
               ObjectEquality.areEqual(this.sso, that.sso);
    }

    @Override
    public int hashCode() {
        return ObjectEquality.hashAll(autoLogin,
                                      rememberPassword,
                                      loginAddress,
                                      skipVerification,
                                      defaultAddress,
                                      globalLookUp,
                                      fqdn,
                                      lookUpVersion,
                                      sso);
    }

    public static class Builder {
        /**
         * These four fields are package-private, and the builder has no setter methods for
         * rememberPassword, loginAddress or skipVerification. Outside this package those three
         * start as false, null and false and are set only through the option's setters after
         * build.
         */
        boolean autoLogin;
        boolean rememberPassword;
        String loginAddress;
        boolean skipVerification;
        /**
         * The only field with a non-default start: an option built without calling
         * defaultAddress(false) has defaultAddress true.
         */
        private boolean defaultAddress = true;
        private boolean globalLookUp;
        private String fqdn;
        private String lookUpVersion;
        private boolean sso;

        public Builder autoLogin(boolean autoLogin) {
            this.autoLogin = autoLogin;
            return this;
        }

        public Builder defaultAddress(boolean defaultAddress) {
            this.defaultAddress = defaultAddress;
            return this;
        }

        public Builder globalLookUp(boolean globalLookUp) {
            this.globalLookUp = globalLookUp;
            return this;
        }

        public Builder fqdn(String fqdn) {
            this.fqdn = fqdn;
            return this;
        }

        public Builder lookUpVersion(String lookUpVersion) {
            this.lookUpVersion = lookUpVersion;
            return this;
        }

        public Builder sso(boolean enabled) {
            this.sso = enabled;
            return this;
        }

        /**
         * Each call creates a new option from the builder's current values, so one builder can
         * produce several options.
         */
        public LoginOption build() {
            return new LoginOption(this);
        }

    }
}
