package com.galsario.fulong.json;

import java.util.List;

/**
 * Answer of the computer list: the account's own computers, those shared with it, its tags and the
 * access schedules.
 */
public class FulongServersJson {
    private List<FulongServerJson> servers;
    private List<FulongServerJson> shared_servers;
    private List<FulongTagsJson.FulongTagJson> tags;
    private List<FulongScheduleServerJson> schedules;

    public List<FulongServerJson> getServers() {
        return servers;
    }

    public List<FulongServerJson> getSharedServers() {
        return shared_servers;
    }

    public List<FulongTagsJson.FulongTagJson> getTags() {
        return tags;
    }

    public List<FulongScheduleServerJson> getSchedules() {
        return schedules;
    }
}
