/*
 * Fetches details for one server from servers/<id>, parsed as FulongServerDetailJson, after
 * URL-encoding the id into the path.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.json.FulongServerDetailJson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Locale;

public class SrsDetailsRequest extends ApiRequest {
    public SrsDetailsRequest(ApiConfig config, String srsId) {
        super(config);

        // Any exception here is only logged, leaving no sub path set.
        try {
            // URLEncoder writes spaces as +, and they are turned into %20, so an id of "a b"
            // becomes servers/a%20b.
            String encodedSrsUid = URLEncoder.encode(srsId, "UTF-8").replace("+", "%20");
            setSubPath(String.format(Locale.US, "servers/%s", encodedSrsUid));
        } catch (UnsupportedEncodingException e) {
            LOG.error("Exception\n", e);
        } catch (Exception e) {
            LOG.error("Exception\n", e);
        }
    }

    @Override
    public Type getResponseType() {
        return FulongServerDetailJson.class;
    }

    @Override
    public int getRequestCode() {
        return 39;
    }

    @Override
    public String getActionName() {
        return "srs_details";
    }
}
