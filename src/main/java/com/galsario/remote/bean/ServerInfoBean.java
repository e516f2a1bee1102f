package com.galsario.remote.bean;

import com.galsario.remote.session.builder.Session;

import java.io.Serializable;

/**
 * What the engine learned about the remote computer while connecting: the host's answer to the
 * authentication (0 is accepted), its version and how the connection runs.
 */
public class ServerInfoBean implements Serializable {
    public int mAuthResult;
    public String mVersion;
    public Session.SessionConnType mConnType;

    public Session.SessionConnType getSessionConnType() {
        return mConnType;
    }

    public String getVersionStr() {
        return mVersion;
    }

    @Override
    public String toString() {
        return "ServerInfoBean{auth=" + mAuthResult + ", version=" + mVersion + ", conn=" + mConnType + '}';
    }
}
