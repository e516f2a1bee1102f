package com.galsario.remote.bean;

import com.galsario.remote.session.builder.Session;

import java.io.Serializable;

/**
 * A command for the remote side of a session, with an optional argument.
 */
public class SessionCmdBean implements Serializable {
    public final Session.Command command;
    public final long argument;

    public SessionCmdBean(Session.Command command, long argument) {
        this.command = command;
        this.argument = argument;
    }

    @Override
    public String toString() {
        return "SessionCmdBean{" + command + ", " + argument + '}';
    }
}
