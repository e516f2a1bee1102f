/*
 * Builds an unauthenticated query against the v1 region path that returns a FulongRegionInfoJson.
 * The private constructor leaves the Builder as the only entry point. The Builder seeds dev_uuid,
 * version and build_mode "official" as query parameters. Its setters add the region code and
 * optional version, build mode and extra values, skipping null for all except the region code.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.json.FulongRegionInfoJson;
import com.galsario.fulong.util.UrlUtils;

import java.lang.reflect.Type;

public class RegionInfoRequest extends ApiRequest {
    public static class Builder {
        private RegionInfoRequest request;

        public Builder(ApiConfig config) {
            request = new RegionInfoRequest(config);
            request.addQueryParam("dev_uuid", config.getDevUuid());
            // The default version is the user agent the superclass copied from the config.
            request.addQueryParam("version", request.getUserAgent());
            request.addQueryParam("build_mode", "official");
        }

        public Builder setVersion(String version) {
            if(version != null) {
                // Combines the given version with the config's app name, product name, role and
                // platform into a user-agent style string.
                request.addQueryParam("version", UrlUtils.buildUserAgent(request.getConfig().getAppName(), version, request.getConfig().getProductName(), request.getConfig().getRole(), request.getConfig().getPlatform()));
            }
            return this;
        }

        public Builder setRegionCode(String registeredRegion) {
            // The region code is added as given, even when null.
            request.addQueryParam("region_code", registeredRegion);
            return this;
        }

        public Builder setExtra(String extra) {
            if(extra != null) {
                request.addQueryParam("", extra);
            }
            return this;
        }

        public Builder setBuildMode(String buildMode) {
            if(buildMode != null) {
                request.addQueryParam("build_mode", buildMode);
            }
            return this;
        }

        public RegionInfoRequest build() {
            return request;
        }
    }

    private RegionInfoRequest(ApiConfig config) {
        super(config);

        // Overrides the v3 base URL from the superclass with the v1 API root.
        this.setBaseUrl(config.getServerUrl().toString() + "/api/v1/");
        this.setSubPath("region");
    }

    @Override
    public Type getResponseType() {
        return FulongRegionInfoJson.class;
    }

    @Override
    public int getRequestCode() {
        return 1002;
    }

    @Override
    public boolean requiresAuth(){ return false; }
    @Override
    public String getActionName(){ return "region_info";}
}
