/*
 * Declares callbacks for a connection's start, its login result, and stop.
 */
package com.galsario.remote.listener;

import com.galsario.remote.login3.ResetPwArgument;

public interface ConnectionListener {
    public void start();
    public void login(ResetPwArgument result);
    public void stop();
}
