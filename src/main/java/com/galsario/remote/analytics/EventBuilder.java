package com.galsario.remote.analytics;

import com.galsario.remote.tracking.ConnTypes;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows what every usage-statistics event says about this client (versions, edition, device id,
 * enterprise code) and writes events as the JSON body the tracking service is sent.
 */
public class EventBuilder {
    private final Map<String, String> client = new LinkedHashMap<>();

    public EventBuilder setVersion(String version) {
        client.put("version", version);
        return this;
    }

    public EventBuilder setEdition(ConnTypes.ProductType edition) {
        client.put("edition", edition != null ? edition.getKey() : null);
        return this;
    }

    public EventBuilder setAppVersion(String appVersion) {
        client.put("app_version", appVersion);
        return this;
    }

    public EventBuilder setOsType(String osType) {
        client.put("os_type", osType);
        return this;
    }

    public EventBuilder setOsVersion(String osVersion) {
        client.put("os_version", osVersion);
        return this;
    }

    public EventBuilder setClientId(String clientId) {
        client.put("client_id", clientId);
        return this;
    }

    public EventBuilder setEnterpriseCode(String enterpriseCode) {
        client.put("enterprise_code", enterpriseCode);
        return this;
    }

    /**
     * {"client": {...}, "events": [{"event": ..., "time": ..., "data": {...}}, ...]}
     */
    public synchronized String build(List<Map<String, Object>> events) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("client", new LinkedHashMap<>(client));
        body.put("events", events);
        return new Gson().toJson(body);
    }
}
