package com.galsario.remote.bean;

/**
 * The relay that the command relay hands back, as JSON: {"relay_info":{"relay_key_src", "ip_addr",
 * "fqdn", "port"}}.
 */
public class RelayInfoBean {
    public static class RelayInfo {
        public Relay relay_info;

        @Override
        public String toString() {
            return "RelayInfo{" + (relay_info == null ? null : relay_info.fqdn + ":" + relay_info.port) + '}';
        }
    }

    public static class Relay {
        public String relay_key_src;
        public String ip_addr;
        public String fqdn;
        public int port;
    }
}
