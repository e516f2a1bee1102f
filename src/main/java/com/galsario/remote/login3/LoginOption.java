/*
 * An immutable, serializable set of login options that can only be built through
 * LoginOptionBuilder, whose build call validates the combination. Equality and hashing cover the
 * same four fields, so equal options hash alike.
 */
package com.galsario.remote.login3;

import android.text.TextUtils;

import com.galsario.remote.utils.ObjectEquality;

import java.io.Serializable;

public class LoginOption implements Serializable {

    /**
     * The builder starts this at true and has no setter for it, so every built option has it true.
     */
    private boolean enabled;
    private boolean  globalLookup;
    private String fqdn;
    private String version;

    public boolean isGlobalLookup() {
        return globalLookup;
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Runs from build(); a null builder is refused before any field is read.
     */
    private LoginOption(LoginOptionBuilder builder) {
        if (builder != null) {
            this.enabled = builder.enabled;
            this.globalLookup = builder.globalLookup;
            this.fqdn = builder.fqdn;
            this.version = builder.version;
        } else {
            throw new IllegalArgumentException("IllegalArgumentException, LoginOption Builder should not be null");
        }

        // Global lookup needs both a non-empty fqdn and a non-empty version. For example, with
        // lookup on, a set fqdn but an empty version throws; with lookup off, both may stay null.
        if (globalLookup && (TextUtils.isEmpty(fqdn) || TextUtils.isEmpty(version))) {
            throw new IllegalArgumentException("IllegalArgumentException, LoginOption if enabled GlobalLookUp, fqdn and version for LookUp should not be null");
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoginOption that = (LoginOption) o;

        return ObjectEquality.areEqual(this.enabled, that.enabled)
                && ObjectEquality.areEqual(this.globalLookup, that.globalLookup)
                && ObjectEquality.areEqual(this.fqdn, that.fqdn)
                && ObjectEquality.areEqual(this.version, that.version);
    }

    @Override
    public int hashCode() {
        return ObjectEquality.hashAll(new Object[]{
                enabled,
                globalLookup,
                fqdn,
                version
        });
    }

    /**
     * Fields start at false or null, except enabled. Setters return the builder for chaining, and
     * build may throw IllegalArgumentException.
     */
    public static class LoginOptionBuilder {
        private boolean enabled = true;
        private boolean globalLookup;
        private String fqdn;
        private String version;

        public LoginOptionBuilder setGlobalLookup(boolean globalLookup) {
            this.globalLookup = globalLookup;
            return this;
        }

        public LoginOptionBuilder setFqdn(String fqdn) {
            this.fqdn = fqdn;
            return this;
        }

        public LoginOptionBuilder setVersion(String version) {
            this.version = version;
            return this;
        }

        public LoginOption build() {
            return new LoginOption(this);
        }
    }

}
