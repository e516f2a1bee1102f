package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.TeamRequest;
import com.galsario.fulong.json.FulongTeamsJson;

/**
 * Reads the account's teams, or one group's.
 */
public class FulongTeamsRequest extends FulongTask {
    private final String group;

    public FulongTeamsRequest(ApiConfig config, String group) {
        super(config);
        this.group = group;
    }

    @Override
    protected ApiRequest createRequest() {
        return new TeamRequest(getConfig(), group);
    }

    public FulongTeamsJson getTeams() {
        return getAnswer();
    }
}
