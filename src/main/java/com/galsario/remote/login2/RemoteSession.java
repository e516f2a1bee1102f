/*
 * Contract for a remote login session. Callers start, resume, cancel, stop or log out, and can ask
 * for the state, account and login argument. Listeners get state changes with a source, a login
 * name and an optional error code, plus info and error messages.
 */
package com.galsario.remote.login2;

import com.galsario.remote.AccountItem;

public interface RemoteSession {
    public static enum SessionState {
	ST_UNINIT, ST_LOGGING, ST_LOGGED, ST_PAUSED, ST_FAILED, ST_STOPPING, ST_STOPPED
    }

    public static interface SessionListener {
	public void onStateChanged(SessionState state, int source, String login, Integer loginError);

	public void onInfo(String message);

	public void onError(String message);
    }

    public void resumeLogin(LoginOption option);

    public void login(LoginArgument param);

    public void logout();

    public void cancelLogin();

    public void stopLogin();

    public LoginArgument getLoginArgument();

    public AccountItem getAccount();

    public SessionState getState();
}
