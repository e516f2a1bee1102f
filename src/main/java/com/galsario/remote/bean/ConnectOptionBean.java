package com.galsario.remote.bean;

import java.io.Serializable;

/**
 * Only priority is fixed at construction; timeoutSec may be null, unlike the primitive flags.
 */
public class ConnectOptionBean implements Serializable {
    public final int priority;

    public String token;
    public String address;
    public String password;

    public boolean keepAlive;
    public boolean autoConnect;
    public Integer timeoutSec;
    /**
     * What the session screen asked the connection for; null when nothing is pending.
     */
    public Integer requestType;

    public boolean udpEnabled;
    public boolean tcpEnabled;

    public ConnectOptionBean(final int priority) {
        this.priority = priority;
    }
}
