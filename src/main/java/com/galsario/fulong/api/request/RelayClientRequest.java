/*
 * Requests relay information for one server, parsed as FulongRelayInfoJson. The constructor
 * encodes the id into a relay path chosen by the configured server type.
 */
package com.galsario.fulong.api.request;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.ServerType;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.json.FulongRelayInfoJson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Locale;

public class RelayClientRequest extends ApiRequest {

    public RelayClientRequest(ApiConfig config, String srsId) {
        super(config);

        // If encoding fails, the error is only logged and no sub path is set.
        try {
            // URLEncoder writes spaces as +, so they are turned into %20 for the path; an id of "a
            // b" gives relay/srs/a%20b.
            String encodedSrsUid = URLEncoder.encode(srsId, "UTF-8").replace("+", "%20");
            // The match ignores case, and any server type other than SMX falls to relay/srs.
            if (ServerType.ServerKind.SMX.name().equalsIgnoreCase(config.getServerType())) {
                setSubPath(String.format(Locale.US, "relay/smc/%s", encodedSrsUid));
            } else {
                setSubPath(String.format(Locale.US, "relay/srs/%s", encodedSrsUid));
            }
        } catch (UnsupportedEncodingException e) {
            LOG.error("Exception\n", e);
        } catch (Exception e) {
            LOG.error("Exception\n", e);
        }
    }

    @Override
    public Type getResponseType() {
        return FulongRelayInfoJson.class;
    }

    @Override
    public int getRequestCode() {
        return 9;
    }

    @Override
    public String getActionName() {
        return "relay_client";
    }
}
