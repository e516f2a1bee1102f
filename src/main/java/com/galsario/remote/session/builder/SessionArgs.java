/*
 * Carries the security code, the OS domain, account and password, and the personal code as one
 * Serializable value. No setter validates its input, so null is accepted for every field and read
 * back as null.
 */
package com.galsario.remote.session.builder;

import java.io.Serializable;

/**
 * Mutable holder whose setters return this for chaining. References are stored as given, so the
 * personal code array is shared with the caller. clear() nulls every field.
 */
public class SessionArgs implements Serializable {

    private String securityCode;
    private String osDomain;

    private String osAccount;
    private String osPassword;
    private byte[] personalCode;

    public String getSecurityCode() {
        return securityCode;
    }

    public SessionArgs setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
        return this;
    }

    public String getOsDomain() {
        return osDomain;
    }

    public SessionArgs setOsDomain(String osDomain) {
        this.osDomain = osDomain;
        return this;
    }

    public String getOsAccount() {
        return osAccount;
    }

    public SessionArgs setOsAccount(String osAccount) {
        this.osAccount = osAccount;
        return this;
    }

    public String getOsPassword() {
        return osPassword;
    }

    public SessionArgs setOsPassword(String osPassword) {
        this.osPassword = osPassword;
        return this;
    }

    /**
     * Returns the stored array itself, so writes to it change the value held here.
     */
    public byte[] getPersonalCode() {
        return personalCode;
    }

    public SessionArgs setPersonalCode(byte[] personalCode) {
        this.personalCode = personalCode;
        return this;
    }

    /**
     * Only drops the references. The bytes of a personal code array still held by a caller are not
     * overwritten.
     */
    public void clear() {
        securityCode = null;
        osDomain = null;
        osAccount = null;
        osPassword = null;
        personalCode = null;
    }
}
