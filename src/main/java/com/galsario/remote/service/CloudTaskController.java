/*
 * Lifecycle and work requests for the cloud service; CloudServiceBinder acts on the work calls
 * only after startCloudService.
 */
package com.galsario.remote.service;

import com.galsario.remote.session.builder.Session;

import java.io.File;

public interface CloudTaskController {
	public void startCloudService();
	public void stopCloudService();
	public void runCloudTask();
	public void refreshPolicy(long delay);
	public void uploadFile(File file);
	public void sendSessionLog(Session session);
}
