/*
 * Lists servers through the servers path, parsed as FulongServersJson. Options are gathered in
 * Builder and read once by the private constructor, which copies them into fields and turns them
 * into query parameters. build creates a new request on each call. clientVersion is required, and
 * build throws if it was never set.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.json.FulongServersJson;
import com.galsario.fulong.util.UrlUtils;

import java.lang.reflect.Type;

public class SrsListRequest extends ApiRequest {
    private boolean shareMode;
    private Integer clientVersion;
    private String group;
    private Integer category;

    private SrsListRequest(Builder builder) {
        super(builder.config);

        setSubPath("servers");
        this.shareMode = builder.shareMode;

        this.clientVersion = builder.clientVersion;
        // This check runs before any query parameter is added, so a missing version makes build
        // fail with IllegalArgumentException.
        if (clientVersion == null)
            throw new IllegalArgumentException("Client version should not be NULL");

        this.group = builder.group;
        this.category = builder.category;

        addQueryParam("dev_uuid", builder.config.getDevUuid());
        // The flag is sent as 1 or 0.
        addQueryParam("share_mode", shareMode ? "1" : "0");
        // The client version is sent under the name simple_mode, so 3 goes out as simple_mode=3.
        addQueryParam("simple_mode", String.valueOf(clientVersion));
        // group is added only when UrlUtils.isEmpty reports that it is not empty.
        if (!UrlUtils.isEmpty((CharSequence) group)) {
            addQueryParam("group", group);
        }
        // category is left out entirely when it is unset.
        if (category != null) {
            addQueryParam("category", String.valueOf(category));
        }
    }

    @Override
    public Type getResponseType() {
        return FulongServersJson.class;
    }

    @Override
    public int getRequestCode() {
        return 7;
    }

    @Override
    public String getActionName() {
        return "srs_list";
    }

    public static class Builder {
        private ApiConfig config;

        /**
         * shareMode defaults to false and the others to null until set. Each setter returns this
         * builder so calls can be chained.
         */
        private boolean shareMode;
        private Integer clientVersion;
        private String group;
        private Integer category;

        public Builder(ApiConfig config) {
            this.config = config;
        }

        public Builder setShareMode(boolean shareMode) {
            this.shareMode = shareMode;

            return Builder.this;
        }

        public Builder setClientVersion(Integer ver) {
            this.clientVersion = ver;

            return Builder.this;
        }

        public Builder setGroup(String group) {
            this.group = group;

            return Builder.this;
        }

        public Builder setCategory(Integer category) {
            this.category = category;

            return Builder.this;
        }

        public SrsListRequest build() {
            return new SrsListRequest(Builder.this);
        }
    }
}
