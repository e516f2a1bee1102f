/*
 * Groups the login screen's widgets with the account store, preferences and session. It hands
 * filling, reading and saving the form to a LoginHandler chosen by login mode. update is the entry
 * point: when the mode differs from the last one, it builds a new handler through LoginFormBuilder
 * and at once calls its populate, so the widgets are refilled once per mode switch. Handlers read
 * the package-private widget and store fields directly.
 */
package com.galsario.remote.login;

import android.widget.CheckBox;
import android.widget.EditText;

import com.galsario.remote.link.LinkTarget;
import com.galsario.remote.login2.AccountStore2;
import com.galsario.remote.login2.RemoteSession;
import com.galsario.remote.preference.AppPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginForm {
    protected final static Logger logger = LoggerFactory.getLogger("ST-Remote");

    final EditText domainEdit;
    final EditText userEdit;
    final EditText passwordEdit;
    final CheckBox rememberCheck;

    final AppPreferences prefs;
    final AccountStore2 sessionRef;
    final public RemoteSession session;

    /**
     * Null until the first update that changes the mode, so getHandler returns null before then.
     */
    private LoginHandler handler;
    private LoginMode mode;

    public LoginForm(EditText domainEdit, EditText userEdit, EditText passwordEdit, CheckBox rememberCheck, AccountStore2 sessionRef, AppPreferences prefs, RemoteSession session) {
        this.domainEdit = domainEdit;
        this.userEdit = userEdit;
        this.passwordEdit = passwordEdit;
        this.rememberCheck = rememberCheck;
        this.sessionRef = sessionRef;
        this.prefs = prefs;
        this.session = session;
    }

    public LoginHandler getHandler() {
        return handler;
    }

    private void setHandler(LoginHandler handler) {
        this.handler = handler;
        handler.populate(this);
    }

    public void update(LoginMode mode, LinkTarget config, boolean forceUpdate) {
        // A repeated call with the same mode does nothing, even if config or forceUpdate differ.
        // The first call with a non-null mode always rebuilds, because mode starts as null.
        if (this.mode != mode) {
            this.mode = mode;
            LoginFormBuilder builder = new LoginFormBuilder();
            // getRememberMe returns a Boolean that is unboxed here, so a null value would throw
            // NullPointerException.
            setHandler(builder.setMode(mode).setConfig(config).setKeepLogin(prefs.getRememberMe().booleanValue()).setForceUpdate(forceUpdate).build());
        }
    }

    /**
     * autoSave, validate and notify have no setters, so every handler built here gets true for
     * them; only keepLogin and forceUpdate come from the caller.
     */
    public static class LoginFormBuilder {
        private LoginMode mode;
        private LinkTarget config;
        private boolean autoSave = true;
        private boolean keepLogin = false;
        private boolean validate = true;
        private boolean notify = true;
        private boolean forceUpdate = false;

        public LoginFormBuilder setMode(LoginMode mode) {
            this.mode = mode;
            return this;
        }

        public LoginFormBuilder() {

        }

        public LoginFormBuilder setConfig(LinkTarget config) {
            this.config = config;
            return this;
        }

        public LoginFormBuilder setKeepLogin(boolean keepLogin) {
            this.keepLogin = keepLogin;
            return this;
        }

        public LoginFormBuilder setForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
            return this;
        }

        public LoginHandler build() {
            // A null mode makes this switch throw NullPointerException.
            switch (mode) {
                case Standard:
                    return new StandardLoginHandler(autoSave, keepLogin, validate, notify, forceUpdate);
                case URILaunch:
                    // Only the URI handler receives the link target; the standard handler fills
                    // the form from the stored cloud account instead.
                    return new UriLoginHandler(config, autoSave, keepLogin, validate, notify, forceUpdate);
                default:
                    return null;
            }
        }
    }

    /**
     * 目前有两种登陆方式，一种是标准方式，由用户填写表单;<br/>
     * 另一种是外部启动，Deep Linking，表单由链接参数填入；<br/>
     */
    public static enum LoginMode {
        Standard,
        URILaunch,
    }
}
