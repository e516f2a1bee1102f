/*
 * Builds an unauthenticated query against the v1 lookup path that returns a FulongLookupJson. The
 * constructor is private, so the nested Builder is the only way in. It seeds dev_uuid, version
 * (the user agent) and build_mode "official" as query parameters, and its setters add more. Null
 * is ignored for version, build mode and extra.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.json.FulongLookupJson;
import com.galsario.fulong.util.UrlUtils;

import java.lang.reflect.Type;

public class LookupRequest extends ApiRequest {
    public static class Builder {
        private LookupRequest request;

        public Builder(ApiConfig config) {
            request = new LookupRequest(config);
            request.addQueryParam("dev_uuid", config.getDevUuid());
            // The default version is the user agent the superclass copied from the config.
            request.addQueryParam("version", request.getUserAgent());
            request.addQueryParam("build_mode", "official");
        }

        public Builder setVersion(String version) {
            if(version != null) {
                // Builds a user-agent style string from the given version plus the config's app
                // name, product name, role and platform.
                request.addQueryParam("version", UrlUtils.buildUserAgent(request.getConfig().getAppName(), version, request.getConfig().getProductName(), request.getConfig().getRole(), request.getConfig().getPlatform()));
            }
            return this;
        }

        public Builder setPurpose(String purpose) {
            // purpose and email are added as given, with no null check.
            request.addQueryParam("purpose", purpose);
            return this;
        }

        public Builder setEmail(String email) {
            request.addQueryParam("email", email);
            return this;
        }

        public Builder setBuildMode(String buildMode) {
            if(buildMode != null) {
                request.addQueryParam("build_mode", buildMode);
            }
            return this;
        }

        public Builder setExtra(String extra) {
            if(extra != null) {
                request.addQueryParam("", extra);
            }
            return this;
        }

        /**
         * Returns the builder's single request, so calling build twice yields the same object, and
         * later setter calls still change it.
         */
        public LookupRequest build() {
            return request;
        }
    }

    private LookupRequest(ApiConfig config) {
        super(config);

        // Overrides the v3 base URL from the superclass with the v1 API root.
        this.setBaseUrl(config.getServerUrl().toString() + "/api/v1/");
        this.setSubPath("lookup");
    }

    @Override
    public Type getResponseType() {
        return FulongLookupJson.class;
    }

    @Override
    public int getRequestCode() {
        return 1001;
    }

    @Override
    public boolean requiresAuth(){ return false; }

    @Override
    public String getActionName(){ return "lookup";}
}
