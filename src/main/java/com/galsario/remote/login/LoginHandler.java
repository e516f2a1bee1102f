/*
 * The contract through which LoginForm hands off filling its widgets, reading an account from
 * them, saving, and change detection.
 */
package com.galsario.remote.login;

import com.galsario.remote.AccountItem;

public interface LoginHandler {
    void save(LoginForm form);

    AccountItem readAccount(LoginForm form);

    public void populate(LoginForm form);

    /**
     * 自上一保存以后，是否有新的账户信息
     */
    boolean isChanged(LoginForm form);
}
