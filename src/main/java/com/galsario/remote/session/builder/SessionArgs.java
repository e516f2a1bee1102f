package com.galsario.remote.session.builder;

import java.io.Serializable;

/**
 * Mutable holder whose setters return this for chaining. References are stored as given, so the
 * payload array is shared with the caller. clear() nulls every field.
 */
public class SessionArgs implements Serializable {

    private String host;
    private String username;

    private String password;
    private String deviceId;
    private byte[] payload;

    public String getHost() {
        return host;
    }

    public SessionArgs setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public SessionArgs setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public SessionArgs setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public SessionArgs setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public byte[] getPayload() {
        return payload;
    }

    public SessionArgs setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public void clear() {
        host = null;
        username = null;
        password = null;
        deviceId = null;
        payload = null;
    }
}
