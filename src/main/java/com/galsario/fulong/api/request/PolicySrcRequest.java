/*
 * Sends a policy to the policy_src path as a PUT with a JSON body rather than form fields, and
 * parses the reply as FulongPolicySRCJson. The constructor is private. Builder serializes the
 * given FulongPolicySRCJson with the shared Gson instance as soon as it is created, and build
 * returns that same request.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.GsonHolder;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpRequest.HttpMethod;
import com.galsario.fulong.json.FulongPolicySRCJson;

import java.lang.reflect.Type;

public class PolicySrcRequest extends ApiRequest {
    private PolicySrcRequest(ApiConfig config){
        super(config);

        setSubPath("policy_src");
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public Type getResponseType() {
        return FulongPolicySRCJson.class;
    }

    @Override
    public int getRequestCode() {
        return 62;
    }

    @Override
    public String getActionName() {
        return "policy_src";
    }

    /**
     * Declares the body as UTF-8 JSON to match the Gson output that Builder sets.
     */
    @Override
    public String getContentType() {
        return "application/json;charset=utf-8";
    }

    public static class Builder{
        private PolicySrcRequest request;
        public Builder(ApiConfig config, FulongPolicySRCJson jsonObj) {
            this.request = new PolicySrcRequest(config);
            request.setBody(GsonHolder.getInstance().toJson(jsonObj));
        }

        public PolicySrcRequest build() {
            return request;
        }
    }
}
