/*
 * Holds the result of a region lookup for one account: a version string, the account that made the
 * request, and the lookup data. The lookup data's recommended region code must match one entry in
 * its region FQDN list. Instances come only from Builder, and the constructor rejects an empty
 * version or account, null info, or a recommended region with no matching entry, so a new bean
 * always has default region info. Later, putRegion and setVersion can change the entries and
 * version without repeating these checks.
 */
package com.galsario.remote.region;

import android.text.TextUtils;

import com.galsario.fulong.json.FulongLookupJson;

import java.util.List;

public class RegionBean {
    /**
     * Unlike the other fields this one is mutable, and setVersion replaces it without the
     * emptiness check the constructor applies.
     */
    private String version;
    /**
     * The account that request lookup initially
     */
    private final String account;
    private final FulongLookupJson info;

    private RegionBean(Builder builder) {
        if (null == builder) {
            throw new IllegalArgumentException("IllegalArgumentException, GlobalLookUpTable Builder should not be null");
        }
        this.version = builder.version;
        this.account = builder.account;
        this.info = builder.info;

        if (TextUtils.isEmpty(this.version)) {
            throw new IllegalArgumentException("IllegalArgumentException, GlobalLookUpTable version should not be null");
        }
        if (TextUtils.isEmpty(this.account)) {
            throw new IllegalArgumentException("IllegalArgumentException, GlobalLookUpTable account should not be null");
        }
        if (null == this.info) {
            throw new IllegalArgumentException("IllegalArgumentException, GlobalLookUpTable info should not be null");
        }
        // These two checks must come after the null check on info, because both read this.info.
        if (null == getDefaultRegion()) {
            throw new IllegalArgumentException("IllegalArgumentException, GlobalLookUpTable default region should not be null");
        }
        if (null == getDefaultRegionInfo()) {
            throw new IllegalArgumentException("IllegalArgumentException, GlobalLookUpTable default regionInfo should not be null");
        }
    }

    public String getDefaultRegion() {
        return this.info.getRecommendedRegion();
    }

    /**
     * Scans the list for the first entry whose region code equals the recommended region. It
     * returns null when nothing matches or when the recommended code is null.
     */
    public FulongLookupJson.RegionFqdn getDefaultRegionInfo() {
        String regionCode = getDefaultRegion();
        for (FulongLookupJson.RegionFqdn fqdn : this.info.getRegionFqdns()) {
            if (null != regionCode && regionCode.equals(fqdn.getRegionCode())) {
                return fqdn;
            }
        }
        return null;
    }

    /**
     * Replaces the first entry with the same region code in place, or appends when there is none.
     * Example: with codes [A, B], putRegion("B", x) stops at i = 1 and sets index 1, while
     * putRegion("C", y) appends at index 2. A null regionCode never matches, so it always appends.
     */
    public void putRegion(String regionCode, FulongLookupJson.RegionFqdn regionFqdn) {
        List<FulongLookupJson.RegionFqdn> regionFqdns = this.info.getRegionFqdns();
        boolean found = false;
        int i = 0;
        for (FulongLookupJson.RegionFqdn fqdn : regionFqdns) {
            if (null != regionCode && regionCode.equals(fqdn.getRegionCode())) {
                found = true;
                break;
            }
            i++;
        }

        if (found) {
            regionFqdns.set(i, regionFqdn);
        } else {
            regionFqdns.add(regionFqdn);
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAccount() {
        return account;
    }

    /**
     * True only when the default entry exists and its api string is non-empty.
     */
    public boolean hasApi() {
        FulongLookupJson.RegionFqdn fqdn = getDefaultRegionInfo();
        return null != fqdn && !TextUtils.isEmpty(fqdn.getApi());
    }

    /**
     * Any difference from the stored version counts as changed, including a null argument.
     */
    public boolean isVersionChanged(String versionString) {
        return !getVersion().equals(versionString);
    }

    public FulongLookupJson getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "RegionBean{" +
                "version='" + version + '\'' +
                ", account='" + account + '\'' +
                ", info=" + info +
                '}';
    }

    /**
     * Collects values without checking them; build() leaves all validation to the RegionBean
     * constructor, which throws IllegalArgumentException on bad input.
     */
    public static class Builder {
        private String version;
        private String account;
        private FulongLookupJson info;

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setAccount(String account) {
            this.account = account;
            return this;
        }

        public Builder setInfo(FulongLookupJson info) {
            this.info = info;
            return this;
        }

        public RegionBean build() {
            return new RegionBean(this);
        }
    }
}
