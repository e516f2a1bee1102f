/*
 * Describes the client as a fixed-order key=value string for tracking. Protocol version, platform
 * and app type keep their defaults because they have no setters. The remaining fields are set by
 * callers before toString is called.
 */
package com.galsario.fulong.tracking;

import com.galsario.fulong.util.UrlUtils;

public class ClientInfo {
    private String protocolVersion = "3";

    private String platform = "2";

    private String appType = "1";

    private String appVersion = "0.0.0.0";

    /* UUID */
    private String clientId = "";

    private String osType = "2";

    private String osVersion = "0";

    private String clientDevType = "0";

    public void setAppVersion(String v) {
        appVersion = v;
    }

    public void setOsType(String v) {
        osType = v;
    }

    public void setOsVersion(String v) {
        osVersion = v;
    }

    public void setClientId(String v) {
        clientId = v;
    }

    public void setClientDevType(String v) {
        clientDevType = v;
    }

    @Override
    public String toString() {
        // clientId must be non-empty and clientDevType must be changed from its "0" default before
        // rendering, otherwise an AssertionError is thrown.
        if (UrlUtils.isEmpty(clientId)) {
            throw new AssertionError("clientId (UUID) should not be null");
        }
        if ("0".equals(clientDevType)) {
            throw new AssertionError("clientDevType should not be 0");
        }
        return String.format("ver=%s,p=%s,a=%s,v=%s,id=%s,os=%s,osver=%s,d=%s", protocolVersion, platform, appType, appVersion, clientId, osType, osVersion, clientDevType);
    }
}
