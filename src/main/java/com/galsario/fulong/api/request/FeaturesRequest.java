/*
 * Describes a request to the features path whose reply is parsed as FulongFeaturesJson; it adds no
 * parameters and keeps the base class's HTTP method.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.json.FulongFeaturesJson;

import java.lang.reflect.Type;

public class FeaturesRequest extends ApiRequest {
    public FeaturesRequest(ApiConfig config) {
        super(config);
        setSubPath("features");
    }

    @Override
    public Type getResponseType() {
        return FulongFeaturesJson.class;
    }

    @Override
    public int getRequestCode() {
        return 10;
    }

    @Override
    public String getActionName() {
        // Returns feature in the singular, unlike the features sub path.
        return "feature";
    }

}
