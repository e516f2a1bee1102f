package com.galsario.fulong.json;

/**
 * Answer of a relay request: the relay that carries a session to the computer.
 */
public class FulongRelayInfoJson {
    private FulongRelayJson relay;

    public FulongRelayJson getRelay() {
        return relay;
    }

    /** A relay: its address and the key the computer registered with it. */
    public static class FulongRelayJson {
        private String relay_key_src;
        private Integer port;
        private String ip_addr;
        private String fqdn;

        public String getRelayKeySrc() {
            return relay_key_src;
        }

        /** 0 when the key is absent. */
        public int getPort() {
            return port != null ? port : 0;
        }

        public String getIpAddr() {
            return ip_addr;
        }

        public String getFqdn() {
            return fqdn;
        }
    }
}
