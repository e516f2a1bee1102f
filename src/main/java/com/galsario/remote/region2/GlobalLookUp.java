/*
 * Defines the contract between a region lookup service and its users. The service is started with
 * lookUp or retrieveRegion and stopped with cancel. It takes a validated LookUpRequestArgument and
 * reports through LookUpListener callbacks for full lookup data, single region info, state changes
 * and errors. Persister is the storage hook for RegionBean results. The enums name the lookup
 * mode, the sign-up or sign-in purpose, and the lifecycle states passed to onState.
 */
package com.galsario.remote.region2;

import android.text.TextUtils;

import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.json.FulongLookupJson;
import com.galsario.fulong.json.FulongRegionInfoJson;
import com.galsario.remote.region.RegionBean;

public interface GlobalLookUp {

    /**
     * Stores a region under an account key. RegionStore implements it, and
     * RegionManager.saveRegion calls it.
     */
    interface Persister {
        void saveRegion(String account, RegionBean region);
    }

    enum LookUpMode {
        LOOKUP_FULL,
        RETRIEVE_REGION
    }

    /**
     * Each constant carries a lowercase string in value; for example, SIGNIN holds "signin". The
     * value field is public and not final.
     */
    enum Purpose {
        SIGNUP("signup"),
        SIGNIN("signin");

        public String value;

        Purpose(String value) {
            this.value = value;
        }
    }

    /**
     * Passed to onState along with a result code and error details.
     */
    enum LookUpState {
        ST_UNINIT,
        ST_STARTING,
        ST_STARTED,
        FAILED,
        ST_STOPPING,
        ST_STOPPED
    }

    /**
     * An immutable request created only by Builder. fqdn and version must be non-empty, or
     * IllegalArgumentException is thrown; purpose, account and regionCode may be null.
     */
    class LookUpRequestArgument {
        private final String fqdn;
        private final Purpose purpose;
        private final String account;

        // need to know current version
        private final String version;
        private final String regionCode;

        private LookUpRequestArgument(Builder builder) {
            if (null == builder) {
                throw new IllegalArgumentException("IllegalArgumentException, LookUpRequestArgument Builder should not be null");
            }

            this.fqdn = builder.fqdn;
            this.purpose = builder.purpose;
            this.account = builder.account;
            this.version = builder.version;
            this.regionCode = builder.regionCode;

            if (TextUtils.isEmpty(this.fqdn)) {
                throw new IllegalArgumentException("IllegalArgumentException, LookUpRequestArgument LookUp FQDN server should not be null");
            }
            if (TextUtils.isEmpty(this.version)) {
                throw new IllegalArgumentException("IllegalArgumentException, LookUpRequestArgument LookUp version server should not be null");
            }

        }

        public String getFqdn() {
            return fqdn;
        }

        public Purpose getPurpose() {
            return purpose;
        }

        public String getAccount() {
            return account;
        }

        public String getVersion() {
            return version;
        }

        public String getRegionCode() {
            return regionCode;
        }

        /**
         * Returns a Builder pre-filled with this argument's fields. A caller can change one field
         * and build a new argument, which the constructor validates again.
         */
        public Builder toBuilder() {
            return new Builder().copyFrom(this);
        }

        @Override
        public String toString() {
            return "LookUpRequestArgument{" +
                    "fqdn='" + fqdn + '\'' +
                    ", purpose=" + purpose +
                    ", account='" + account + '\'' +
                    ", version='" + version + '\'' +
                    ", regionCode='" + regionCode + '\'' +
                    '}';
        }

        public static class Builder {
            private String fqdn;
            private Purpose purpose;

            private String account;
            private String version;
            private String regionCode;

            /**
             * A null argument leaves the builder empty. The method is private, so only toBuilder
             * reaches it.
             */
            private Builder copyFrom(LookUpRequestArgument argument) {
                if (null != argument) {
                    this.fqdn = argument.fqdn;
                    this.purpose = argument.purpose;

                    this.account = argument.account;
                    this.version = argument.version;
                    this.regionCode = argument.regionCode;
                }

                return this;

            }

            public Builder setFqdn(String fqdn) {
                this.fqdn = fqdn;
                return this;
            }

            public Builder setPurpose(Purpose purpose) {
                this.purpose = purpose;
                return this;
            }

            public Builder setAccount(String account) {
                this.account = account;
                return this;
            }

            public Builder setVersion(String version) {
                this.version = version;
                return this;
            }

            public Builder setRegionCode(String regionCode) {
                this.regionCode = regionCode;
                return this;
            }

            public LookUpRequestArgument build() {
                return new LookUpRequestArgument(this);
            }
        }
    }

    /**
     * RegionManager implements this interface, handling each callback and then forwarding it to
     * its own optional listener.
     */
    interface LookUpListener {

        /**
         * Notify lookup get response and receive data from server
         */
        void onLookUp(String uid, String version, FulongLookupJson lookup);

        /**
         * Notify RegionInfo has been retrieved successfully
         */
        void onRegionInfo(String account, String version, FulongRegionInfoJson regionInfo);

        /**
         * RegionManager only logs the state and passes all three values on to its listener.
         */
        void onState(LookUpState state, int resultCode, DiscoveryErrorInfo error);

        /**
         * Notify error happens while lookup/retrieveRegion
         */
        void onError(String account, String version);
    }

    /**
     * Results arrive through the listener set on the implementation; RegionManager sets itself as
     * that listener just before calling this.
     */
    void lookUp(LookUpRequestArgument argument);

    /**
     * Takes the same argument type as lookUp, with the same non-empty fqdn and version rule.
     */
    void retrieveRegion(LookUpRequestArgument argument);

    void cancel();

}
