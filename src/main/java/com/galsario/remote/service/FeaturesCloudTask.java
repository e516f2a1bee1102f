/*
 * Fetches features with a FulongFeaturesTask built from the binder's fulong context. On a true
 * result with status 2, it hands the features and account id to AnalyticsTracker.
 */
package com.galsario.remote.service;

import com.galsario.fulong.json.FulongFeaturesJson;
import com.galsario.fulong.task.FulongFeaturesTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.AnalyticsTracker;

class FeaturesCloudTask extends CloudServiceBinder.CloudTask {
	final CloudServiceBinder outer;
	
	FeaturesCloudTask(CloudServiceBinder outer) {
		// CloudTask is an inner class of CloudServiceBinder, so it needs an enclosing instance.
		outer.super();
		this.outer = outer;
	}

	@Override
	public void onResult(FulongTask task, int status, boolean r) {
		super.onResult(task, status, r);
		if(r && (status == 2)) {
			FulongFeaturesJson json = ((FulongFeaturesTask) task).getResult();
			
			AnalyticsTracker.getInstance().setFeatures(json, task.getConfig().getAccountId());
		}
	}

	@Override
	public FulongTask buildTask() {
		return new FulongFeaturesTask(outer.cloudServiceQueue.getFulongContext());
	}
}
