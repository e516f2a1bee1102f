/*
 * Contract for holding the current policy, building a default one, applying updates and refreshing
 * it on a schedule run by a supplied Handler.
 */
package com.galsario.remote.service;

import android.os.Handler;

import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.remote.AppContext;

public interface PolicyProvider {

	void stop();

	FulongPolicySRCJson getPolicy();

	FulongPolicySRCJson createDefaultPolicy(String devUid);

	void updatePolicy(FulongPolicySRCJson policy);


	void schedulePolicyRefresh(long delay, final AppContext appContext);

	void setHandler(Handler handler);
}
