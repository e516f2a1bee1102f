/*
 * Registers this device with the server through a POST to the client path, sending identity fields
 * read from ApiConfig. The constructor is private, so requests come from Builder. Builder fills
 * the form at once and may add an on-premise host before build returns the request.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpRequest.HttpMethod;

public class InitSrsRequest extends ApiRequest {
    private InitSrsRequest(ApiConfig config){
        super(config);

        setSubPath("client");
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public int getRequestCode() {
        return 31;
    }

    @Override
    public String getActionName() {
        return "init_src";
    }

    public static class Builder{
        private InitSrsRequest request;
        public Builder(ApiConfig config) {
            this.request = new InitSrsRequest(config);
            request.addFormParam("dev_uuid", config.getDevUuid());
            request.addFormParam("name", config.getDevName());
            // A platform value of 13 is sent as android/13.
            request.addFormParam("platform", String.format("android/%s", config.getPlatform()));
            request.addFormParam("macaddr", config.getMacAddress());
            // capability is sent only when set, as its toString text.
            if (config.getCapability() != null) {
                request.addFormParam("capability", config.getCapability().toString());
            }
        }

        public Builder setOnPremiseHost(String addressPort) {
            // A null address is ignored, and the field is left out.
            if(addressPort!=null) {
                request.addFormParam("on_premise_host", addressPort);
            }
            return Builder.this;
        }

        public InitSrsRequest build() {
            return request;
        }
    }
}
