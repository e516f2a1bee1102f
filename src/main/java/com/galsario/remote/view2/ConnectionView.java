package com.galsario.remote.view2;

import android.app.Activity;

import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.login3.LoginTask;

import java.security.cert.X509Certificate;

/**
 * View side of a connection flow. onCertificateCheck passes the failing FulongTask along with
 * the certificate chain it received.
 */
public interface ConnectionView {

	public void showProgressDialog(String message);
	public void dismissProgressDialog();
	public void closeView();
	public void showProxyDialog();
	public void showFailedDialog(String title, String msg);
	public Activity getHostActivity();
	public void updateState(LoginTask.TaskState ts);
	public void onCertificateCheck(FulongTask task, X509Certificate[] x509Certs);
	
}
