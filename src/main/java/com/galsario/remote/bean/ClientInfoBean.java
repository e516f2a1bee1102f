package com.galsario.remote.bean;

import java.io.Serializable;

/**
 * This app as it introduces itself to the remote computer when a session connects.
 */
public class ClientInfoBean implements Serializable {
    public final String appVersion;
    public final String bundleId;
    public final String displayName;
    public final String spid;
    public final String udid;
    public final String extraId;
    public final String oemId;
    public final String upsellInfo;
    public final String userAccount;

    private ClientInfoBean(ClientInfoBuilder builder) {
        appVersion = builder.appVersion;
        bundleId = builder.bundleId;
        displayName = builder.displayName;
        spid = builder.spid;
        udid = builder.udid;
        extraId = builder.extraId;
        oemId = builder.oemId;
        upsellInfo = builder.upsellInfo;
        userAccount = builder.userAccount;
    }

    public static class ClientInfoBuilder {
        private String appVersion;
        private String bundleId;
        private String displayName;
        private String spid;
        private String udid;
        private String extraId;
        private String oemId;
        private String upsellInfo;
        private String userAccount;

        public ClientInfoBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public ClientInfoBuilder setBundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        public ClientInfoBuilder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public ClientInfoBuilder setSpid(String spid) {
            this.spid = spid;
            return this;
        }

        public ClientInfoBuilder setUdid(String udid) {
            this.udid = udid;
            return this;
        }

        public ClientInfoBuilder setExtraId(String extraId) {
            this.extraId = extraId;
            return this;
        }

        public ClientInfoBuilder setOemId(String oemId) {
            this.oemId = oemId;
            return this;
        }

        public ClientInfoBuilder setUpsellInfo(String upsellInfo) {
            this.upsellInfo = upsellInfo;
            return this;
        }

        public ClientInfoBuilder setUserAccount(String userAccount) {
            this.userAccount = userAccount;
            return this;
        }

        public ClientInfoBean build() {
            return new ClientInfoBean(this);
        }
    }
}
