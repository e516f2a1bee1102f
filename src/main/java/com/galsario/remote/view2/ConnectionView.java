package com.galsario.remote.view2;

import android.app.Activity;

import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.login3.LoginTask;

import java.security.cert.X509Certificate;

/**
 * View side of a connection flow. showCertificateError passes the failing FulongTask along with
 * the certificate chain it received.
 */
public interface ConnectionView {

	public void showProgress();
	public void hideProgress();
	public void finishView();
	public void showMessage(String msg);
	public void showDialog(String title, String msg);
	public Activity getActivity();
	public void setState(LoginTask.TaskState ts);
	public void showCertificateError(FulongTask task, X509Certificate[] x509Certs);
	
}
