package com.galsario.fulong.json;

/**
 * One network interface of a computer: its LAN address, hardware address and kind (0 wired).
 */
public class FulongNetworkInterfaceJson {
    private String ip;
    private String mac;
    private Integer type;

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    /** 0 when the key is absent. */
    public int getType() {
        return type != null ? type : 0;
    }
}
