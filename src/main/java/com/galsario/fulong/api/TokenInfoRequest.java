/*
 * Builds an authenticated request to service/<group> with the device id as a query parameter and
 * optional category and multi_session parameters. The default JsonElement response type applies.
 * Instances come only from the Builder.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TokenInfoRequest extends ApiRequest {
    public static class Builder {
        private TokenInfoRequest request;

        public Builder(ApiConfig config, String groupName) {
            this.request = new TokenInfoRequest(config, groupName);
            this.request.addQueryParam("dev_uuid", config.getDevUuid());
        }

        public Builder setCategory(Integer category) {
            // A null category is skipped; otherwise it is sent as its decimal string, e.g. 5 gives
            // "5".
            if(category != null) {
                this.request.addQueryParam("category", String.valueOf(category));
            }
            return this;
        }

        public Builder setMultiSession(String multiSession) {
            // Values that UrlUtils.isEmpty rejects are skipped.
            if(!UrlUtils.isEmpty(multiSession)) {
                this.request.addQueryParam("multi_session", multiSession);
            }
            return this;
        }

        public TokenInfoRequest build() {
            return this.request;
        }
    }

    
    private TokenInfoRequest(ApiConfig config, String groupName) {
        super(config);

        try {
            // There is no empty check here, so the group name is always encoded. A null name makes
            // URLEncoder throw; the second catch logs it and the sub path stays unset.
            groupName = URLEncoder.encode(groupName, "UTF-8").replace("+", "%20");
            this.setSubPath(String.format(java.util.Locale.US, "service/%s", groupName));
        } catch (UnsupportedEncodingException e) {
            LOG.error("Exception\n", e);
        }catch ( Exception e ) {
            LOG.error("Exception\n", e);
        }
    }
    
    @Override
    public int getRequestCode() {
        return 35;
    }

    @Override
    public String getActionName(){ return "token_info";}
}
