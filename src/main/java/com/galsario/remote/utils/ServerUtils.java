package com.galsario.remote.utils;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.json.FulongNetworkInterfaceJson;
import com.galsario.fulong.json.FulongServerJson;
import com.galsario.remote.bean.ServerBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Expands the cloud's answer about one computer into the addresses it can be reached at.
 */
public class ServerUtils {

    /**
     * Copies of the base bean, brought up to date from the answer, one per network interface of the
     * computer (its LAN address, hardware address and interface kind), or one at its public address
     * when it lists none. Null when there is no answer.
     */
    public static List<ServerBean> toServerBeans(FulongServerJson server, ApiConfig config, ServerBean base) {
        if (server == null || base == null) {
            return null;
        }
        ServerBean updated = ((ServerBean) base.clone())
                .setMacOnline(server.isOnline())
                .setPublicIp(server.getPupIp())
                .setTag(server.getVersion())
                .setMacOs(server.getOs().code);
        if (server.getName() != null) {
            updated.setMacName(server.getName());
        }
        if (server.getDevUUID() != null) {
            updated.setMacUid(server.getDevUUID());
        }
        if (server.getPubPort() > 0) {
            updated.setMacPort(server.getPubPort());
        }
        if (server.getCapability() != null) {
            updated.setCapabilityMask(server.getCapability());
        }
        if (config != null && config.getServerUrl() != null) {
            updated.setRelayHost(config.getServerUrl().getHost());
        }

        List<ServerBean> beans = new ArrayList<>();
        List<FulongNetworkInterfaceJson> interfaces = server.getNetworkInterfaces();
        if (interfaces == null || interfaces.isEmpty()) {
            beans.add(updated.setMacIP(server.getPupIp()).setMacAddr(server.getPupIp()));
            return beans;
        }
        for (FulongNetworkInterfaceJson nic : interfaces) {
            ServerBean bean = ((ServerBean) updated.clone())
                    .setMacIP(nic.getIp())
                    .setMacAddr(nic.getIp())
                    .setMacNetDevType(nic.getType())
                    .setMacHWAddrFromString(nic.getMac());
            beans.add(bean);
        }
        return beans;
    }
}
