/*
 * Implemented by the Application object: other code casts getApplicationContext() to this type to
 * reach the app name, support email, log directory, account info and other app-wide services.
 */
package com.galsario.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.service.ServiceHandle;

import java.io.File;

public interface AppInfoProvider {

    void init(Context application , boolean isDebuggable);

    LoginController2 getSettings();

    String getAppName();

    File getLogDirectory();

    String getSupportEmail();

    ServiceHandle getServiceHandle();

    HintPreferences registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener);

    AppContext getAppConfig();

    AccountItem getAccountInfo();
}
