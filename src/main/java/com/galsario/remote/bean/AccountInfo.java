package com.galsario.remote.bean;

import com.galsario.fulong.json.FulongLookupJson;
import com.galsario.remote.AccountItem;

import java.io.Serializable;

/**
 * A saved account, one row of USER_ACCOUNT_ITEM (see UserAccountItemDao): the email and display
 * name, the gateway it signs in to, its password (the SSO token for single sign-on accounts), the
 * login type (0 password, 1 single sign-on), and the region that a lookup found for it.
 */
public class AccountInfo implements Serializable {
    private String name;
    private String email;
    private String gateway;
    private String password;
    private Long id;
    private FulongLookupJson lookupJson;
    private String version;
    private long timestamp;
    private int type;

    public AccountInfo() {
    }

    /**
     * In the column order of UserAccountItemDao.Properties.
     */
    public AccountInfo(String name, String email, String gateway, String password, Long id,
                       FulongLookupJson lookupJson, String version, long timestamp, int type) {
        this.name = name;
        this.email = email;
        this.gateway = gateway;
        this.password = password;
        this.id = id;
        this.lookupJson = lookupJson;
        this.version = version;
        this.timestamp = timestamp;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getPassword() {
        return password;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public FulongLookupJson getLookupJson() {
        return lookupJson;
    }

    public void setLookupJson(FulongLookupJson lookupJson) {
        this.lookupJson = lookupJson;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The account as the sign-in code holds it: the password goes into userName, and a single
     * sign-on type signs in automatically.
     */
    public AccountItem.AccountItemBuilder toAccountItemBuilder() {
        return new AccountItem.AccountItemBuilder()
                .setEmail(email)
                .setPassword(password)
                .setServerUrl(gateway)
                .setAutoSignIn(type == 1);
    }

    @Override
    public String toString() {
        return "AccountInfo{id=" + id + ", email=" + email + ", gateway=" + gateway + ", type=" + type + ", version=" + version + "}";
    }

    public static class Builder {
        private final AccountInfo info = new AccountInfo();

        public Builder setId(Long id) {
            info.id = id;
            return this;
        }

        public Builder setName(String name) {
            info.name = name;
            return this;
        }

        public Builder setEmail(String email) {
            info.email = email;
            return this;
        }

        public Builder setGateway(String gateway) {
            info.gateway = gateway;
            return this;
        }

        public Builder setPassword(String password) {
            info.password = password;
            return this;
        }

        public Builder setType(int type) {
            info.type = type;
            return this;
        }

        public AccountInfo build() {
            return info;
        }
    }
}
