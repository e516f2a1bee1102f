/*
 * Holds the limits and messages of one session control, copied from the service token, together
 * with the uptime when they were copied. It also carries warned and expired flags that start
 * false, and it is Serializable.
 */
package com.galsario.remote.session.builder;

import android.os.SystemClock;

import com.galsario.fulong.json.FulongServiceTokenJson;

import java.io.Serializable;

public  class SessionControlInfo implements Serializable{
    /**
     * Factory Method for {@link FulongServiceTokenJson.SessionControl}
     *
     * @param sessionControl {@link FulongServiceTokenJson.SessionControl}
     * @return {@link SessionControlInfo}
     */
    public static SessionControlInfo fromControl(FulongServiceTokenJson.SessionControl sessionControl) {
        SessionControlInfo info = new SessionControlInfo();
        // Uses uptime since boot, which does not count deep sleep, as the start reference.
        info.startUptime = SystemClock.uptimeMillis();
        info.maxDuration = sessionControl.maxDuration;
        info.initMsg = sessionControl.initMsg;
        info.warnTime = sessionControl.warnTime;
        info.warnMsg = sessionControl.warnMsg;
        return info;
    }
    public int maxDuration;
    public String initMsg;
    public int warnTime;
    public String warnMsg;
    public long startUptime;
    public boolean warned;
    public boolean expired;

}
