package com.galsario.fulong.json;

/**
 * Answer of a region request: one region's code, name and hosts.
 */
public class FulongRegionInfoJson {
    private String region_code;
    private String region_name;
    private FulongLookupJson.RegionFqdn fqdn;

    public String getRegionCode() {
        return region_code;
    }

    public String getRegionName() {
        return region_name;
    }

    public FulongLookupJson.RegionFqdn getFqdn() {
        return fqdn;
    }
}
