package com.galsario.remote.utils;

import com.galsario.fulong.json.FulongServerJson;
import com.galsario.fulong.json.FulongTagsJson;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerRecord;
import com.galsario.remote.bean.TagTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the cloud's computer list into the beans and groups the list screen shows.
 */
public class ServerJsonUtils {

    /**
     * One bean per computer of the answer, all of the given category (4 own, 3 shared with the
     * account); null for a null list.
     */
    public static List<ServerBean> toServerBeans(List<FulongServerJson> servers, int category) {
        if (servers == null) {
            return null;
        }
        List<ServerBean> beans = new ArrayList<>(servers.size());
        for (FulongServerJson json : servers) {
            beans.add(toServerBean(json, category));
        }
        return beans;
    }

    static ServerBean toServerBean(FulongServerJson json, int category) {
        ServerBean bean = new ServerBean()
                .setMacName(json.getName())
                .setHostName(json.getHostName())
                .setMacUid(json.getDevUUID())
                .setMacOnline(json.isOnline())
                .setServerStatus(json.isOnline())
                .setSessionFlag(Boolean.TRUE.equals(json.getConnected()))
                .setCategory(category)
                .setPublicIp(json.getPupIp())
                .setTag(json.getVersion())
                .setSharedToken(json.getShareToken())
                .setSharedSpid(json.getSpid())
                .setMacOs(json.getOs().code)
                .setServerType(json.getOs().code)
                .setFeatureMask(json.getCapability())
                .setFlags(json.getFlags())
                .setAccessPermission(json.getAccessPermission() != null ? json.getAccessPermission() : 0);
        if (json.getPubPort() > 0) {
            bean.setMacPort(json.getPubPort());
        }
        if (json.getCapability() != null) {
            bean.setCapabilityMask(json.getCapability());
        }
        FulongServerJson.FulongOSLogon logon = json.getOsLogon();
        if (logon != null) {
            bean.setLogon(Boolean.TRUE.equals(logon.getLogonNow()));
            bean.setLogonUser(logon.getUser());
            bean.setLogonDomain(logon.getDomain());
        }
        FulongServerJson.FulongServerExtraInfoJson extra = json.getExtraInfo();
        if (extra != null) {
            if (extra.getForceAuth() != null) {
                bean.setMacForceAuth(extra.getForceAuth());
            }
            bean.setOsDomains(extra.getDomain());
        }
        bean.setSessionIndex(json.getTagId());
        List<Integer> schedules = json.getScheduleIds();
        if (schedules != null) {
            bean.setSessionIds(schedules.toArray(new Integer[0]));
        }
        return bean;
    }

    /**
     * The group table of the list: all computers (own and shared), the own ones in no group, and
     * one record per group with the own computers in it.
     */
    public static TagTable toTagTable(List<FulongServerJson> servers, List<FulongServerJson> sharedServers,
                                      List<FulongTagsJson.FulongTagJson> tags) {
        int own = servers != null ? servers.size() : 0;
        int shared = sharedServers != null ? sharedServers.size() : 0;
        int ungrouped = 0;
        if (servers != null) {
            for (FulongServerJson server : servers) {
                if (server.getTagId() == null) {
                    ungrouped++;
                }
            }
        }
        List<ServerRecord> records = new ArrayList<>();
        if (tags != null) {
            for (FulongTagsJson.FulongTagJson tag : tags) {
                int count = 0;
                if (servers != null) {
                    for (FulongServerJson server : servers) {
                        if (tag.getId() != null && tag.getId().equals(server.getTagId())) {
                            count++;
                        }
                    }
                }
                records.add(new ServerRecord(tag.getId(), tag.getName(), count));
            }
        }
        return new TagTable(own + shared, ungrouped, records);
    }
}
