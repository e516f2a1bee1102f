/*
 * Declares the callbacks a login flow uses to reach its screen: reading the entered username,
 * passing a certificate chain with its task for a verification decision, reporting state and
 * failures with a separate two-step status code, storing credentials, and showing messages,
 * progress or an email prompt.
 */
package com.galsario.remote.login.callback;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.login2.RemoteSession;

import java.security.cert.X509Certificate;

public interface LoginView {

    String getUsername();

    void verifyCertificate(final FulongTask task, final X509Certificate[] cert);

    void showState(final RemoteSession.SessionState state);

    void showFailure(final RemoteSession.SessionState state, final int statusCode, final String detail, final Integer statusCode2SV);

    void saveCredentials(String username, String password);

    void showMessage(@NonNull String string);

    void showToast(@NonNull String message);

    void showEmailPrompt(final String addr);

    void dismiss();

    void showProgress();

    void hideProgress();

    Activity getHostActivity();
}
