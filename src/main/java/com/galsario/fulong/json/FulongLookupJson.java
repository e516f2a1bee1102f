package com.galsario.fulong.json;

import java.util.List;

/**
 * Answer of the global lookup: the region the account belongs to and the hosts of every region.
 */
public class FulongLookupJson {
    private String recommended_region;
    private List<RegionFqdn> region_fqdns;

    public String getRecommendedRegion() {
        return recommended_region;
    }

    public List<RegionFqdn> getRegionFqdns() {
        return region_fqdns;
    }

    /** The hosts of one region. */
    public static class RegionFqdn {
        private String region_code;
        private String region_name;
        private String api;
        private String tracking_api;
        private String tracking_cas;
        private String web_sos;
        private String web;

        public String getRegionCode() {
            return region_code;
        }

        public void setRegionCode(String regionCode) {
            this.region_code = regionCode;
        }

        public void setRegionName(String regionName) {
            this.region_name = regionName;
        }

        public String getApi() {
            return api;
        }

        public String getTrackingApi() {
            return tracking_api;
        }

        public String getTrackingCas() {
            return tracking_cas;
        }

        public String getWebSos() {
            return web_sos;
        }

        public String getWeb() {
            return web;
        }
    }
}
