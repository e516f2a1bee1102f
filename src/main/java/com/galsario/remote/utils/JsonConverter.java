package com.galsario.remote.utils;

import com.google.gson.Gson;
import com.galsario.fulong.json.FulongLookupJson;

/**
 * Converts FulongLookupJson to and from Json.
 */
public class JsonConverter {

    /**
     * @param json json
     * @return FulongLookupJson fulongLookupJson
     */
    public FulongLookupJson fromJson(String json) {
        return new Gson().fromJson(json, FulongLookupJson.class);
    }

    /**
     * @param fulongLookupJson fulongLookupJson
     * @return String fulongLookupJson
     */
    public String toJson(FulongLookupJson fulongLookupJson) {
        return new Gson().toJson(fulongLookupJson);
    }
}
