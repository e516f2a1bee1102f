/*
 * Builds an authenticated request for teams: the team path for all of them, or team/<name> for
 * one, returning FulongTeamsJson.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

public class TeamRequest extends ApiRequest {
    public TeamRequest(ApiConfig config, String groupName) {
        super(config);

        // An empty name selects the plain team path; otherwise the name is URL-encoded with spaces
        // as %20, e.g. "Dev Ops" gives team/Dev%20Ops. If encoding throws, the error is only
        // logged and no sub path is set.
        if(!UrlUtils.isEmpty(groupName)) {
            try {
                groupName = URLEncoder.encode(groupName, "UTF-8").replace("+", "%20");
                this.setSubPath(String.format(java.util.Locale.US, "team/%s", groupName));
            } catch (UnsupportedEncodingException e) {
                LOG.error("Exception\n", e);
            }catch ( Exception e ) {
                LOG.error("Exception\n", e);
            }
        } else {
            this.setSubPath("team");
        }
    }

    @Override
    public Type getResponseType() {
        return com.galsario.fulong.json.FulongTeamsJson.class;
    }

    @Override
    public int getRequestCode() {
        return 38;
    }

    @Override
    public String getActionName(){ return "team";}
}
