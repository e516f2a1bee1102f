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

    public boolean udpEnabled;
    public boolean tcpEnabled;

    public ConnectOptionBean(final int priority) {
        this.priority = priority;
    }
}
