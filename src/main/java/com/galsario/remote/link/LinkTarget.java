package com.galsario.remote.link;

import android.text.TextUtils;

/**
 * What a sign-in link carries: the user, optionally the password, the server address, and flags for
 * how the sign-in form treats them.
 */
public class LinkTarget {
    private final String user;
    private final String password;
    private final String serverAddress;
    private final boolean locked;
    private final boolean remote;
    private final Boolean supported;

    protected LinkTarget(String user, String password, String serverAddress, boolean locked, boolean remote, Boolean supported) {
        this.user = user;
        this.password = password;
        this.serverAddress = serverAddress;
        this.locked = locked;
        this.remote = remote;
        this.supported = supported;
    }

    /**
     * A link is usable when it names a user.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(user);
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * The form's fields and options are fixed by the link and may not be changed.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * The link came from another device or app, so the account it signs in is kept afterwards.
     */
    public boolean isRemote() {
        return remote;
    }

    /**
     * Whether the server supports this client; null when the link does not say.
     */
    public Boolean isSupported() {
        return supported;
    }

    @Override
    public String toString() {
        return "LinkTarget{user=" + user + ", server=" + serverAddress + ", locked=" + locked + ", remote=" + remote + ", supported=" + supported + "}";
    }
}
