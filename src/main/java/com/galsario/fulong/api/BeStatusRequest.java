/*
 * Builds an unauthenticated request for a status XML file on the separate status server, located
 * by product name and default locale.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.ApiConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class BeStatusRequest extends ApiRequest {
    public BeStatusRequest(ApiConfig config) {
        super(config);
        String productName = config.getProductName().toLowerCase(Locale.US);
        // Example: product "Foo" and locale en_US give be-status/foo/en-US/be-status.xml;
        // URLEncoder turns spaces into "+", which is rewritten to %20 for a path segment.
        String locale = Locale.getDefault().toString().replace('_', '-');

        // Replaces the v3 API base URL set by the superclass constructor.
        this.setBaseUrl(config.getStatusUrl());

        try {
            this.setSubPath(String.format("be-status/%s/%s/be-status.xml",
                    URLEncoder.encode(productName, "UTF-8").replace("+", "%20"),
                    URLEncoder.encode(locale, "UTF-8").replace("+", "%20")));
        } catch (UnsupportedEncodingException e) {
            LOG.error("Exception\n", e);
        }catch ( Exception e ) {
            LOG.error("Exception\n", e);
        }
    }

    @Override
    public Boolean isPublic() {
        return true;
    }

    @Override
    public int getRequestCode() {
        return 100;
    }

    @Override
    public boolean requiresAuth(){ return false; }

}
