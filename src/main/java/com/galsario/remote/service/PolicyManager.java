/*
 * Holds the current policy document and keeps it fresh. A delayed task on a supplied Handler
 * fetches the policy, stores the result, records the task's error and status in the command queue,
 * and reposts itself after each refresh interval. Observers receive the web socket section
 * whenever an update changes it. Call setHandler before schedulePolicyRefresh, because scheduling
 * and rescheduling both do nothing without a handler; stop ends the cycle.
 */
package com.galsario.remote.service;

import android.os.Handler;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.fulong.json.FulongPolicySRCJson.PolicySRC;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.policy.FulongPolicyTask;
import com.galsario.remote.AppContext;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.utils.ObjectEquality;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyManager extends Observable implements PolicyProvider{
	
	private final static Logger logger = LoggerFactory.getLogger("ST-STR");
	/*default 12 hours refresh*/
	private long refreshIntervalMs = 12 * 60 * 60 * 1000;

	private Runnable refreshTask;

	private static volatile PolicyProvider instance;
	
	private FulongPolicySRCJson policy;
	
	private FulongPolicyTask policyTask;

	private PolicyManager(){
	}

	/**
	 * Lazily creates the single instance with double-checked locking; the volatile field makes the
	 * fully built object visible to other threads.
	 */
	public static PolicyProvider getInstance(){
		if (instance == null){
			synchronized (PolicyManager.class){
				if (instance == null){
					instance = new PolicyManager();
				}
			}
		}
		return instance;
	}

	private volatile Handler handler;


	@Override
	public void schedulePolicyRefresh(long delay, final AppContext appContext){
		if (handler != null){
			refreshTask = new Runnable() {
				@Override
				public void run() {
					fetchPolicy(appContext.getFulongContext());
				}
			};
			handler.postDelayed(refreshTask,delay);
		}
	}

	@Override
	public void stop(){
		if (handler != null){
			handler.removeCallbacks(refreshTask);
		}
		if (policyTask != null)
			policyTask.cancel();
		deleteObservers();
	}

	@Override
	public synchronized FulongPolicySRCJson getPolicy() {
		return policy;
	}

	private void fetchPolicy(ApiConfig apiConfig){
		// Only one fetch runs at a time, because a pending task is cancelled before a new one is
		// created.
		if (policyTask != null)
			policyTask.cancel();

		// A cached policy is sent marked read-only and stamped with the current device ID; with
		// none cached, a writable default is sent instead.
		if (policy != null){
			policy.setReadonly(true);
			policy.withDevUid(apiConfig.getDevUuid());
		}

		policyTask = new FulongPolicyTask(apiConfig,(policy == null ? createDefaultPolicy(apiConfig.getDevUuid()) : policy));
		policyTask.setRequestListener(new FulongTask.FulongRequestListener() {
			@Override
			public void onResult(FulongTask task, int status, boolean result) {
				// Status 1 ends the callback at once, so nothing is stored and no further refresh
				// is posted, which ends the cycle.
				if (1 == status)
					return;

				if (listener != null)
					listener.onPolicyChanged();

				if (result){
					CommandQueue commandQueue = CommandQueue.getInstance();
					// Only status 2 carries a new policy to store; other successful statuses just
					// update the command queue.
					if (2 == status){
						FulongPolicySRCJson policy = ((FulongPolicyTask)task).getPolicy();
						updatePolicy(policy);
					}
					
					DiscoveryErrorInfo errorInfo = task.getErrorInfo();
					commandQueue.setError(errorInfo ==  null  ? "" : errorInfo.getMessage());
					commandQueue.setStatus(task.getStatus());
				}
				
				if (handler != null){
					handler.postDelayed(refreshTask, refreshIntervalMs);
				}
			}
		});
		policyTask.execute();
	}


	@Override
	public synchronized void updatePolicy(FulongPolicySRCJson policy) {
		// Observers are told of a change only when the new policy has a web socket section that
		// differs from the stored one, or when nothing comparable is stored. The policy itself is
		// replaced in every case, null included.
		if (policy != null && policy.getPolicy() != null
				&& policy.getPolicy().getWebSocket() != null ) {
			if (this.policy == null || this.policy.getPolicy() == null
					|| !ObjectEquality.areEqual(this.policy.getPolicy().getWebSocket(), policy.getPolicy().getWebSocket())) {
				setChanged();
				notifyObservers(policy.getPolicy().getWebSocket());
			}
		}

		this.policy = policy;
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public FulongPolicySRCJson createDefaultPolicy(String devUid) {
		FulongPolicySRCJson policy = new FulongPolicySRCJson();
		policy.setReadonly(false);
		PolicySRC policySRC = new PolicySRC();
		PolicySRC.UIControl uiControl = new PolicySRC.UIControl();
		uiControl.setShowOSLogon(true);
		PolicySRC.UIControl.ConnBubble connBubble = new PolicySRC.UIControl.ConnBubble();
		connBubble.withShowRemoteBubble(true).withShowFileBubble(true).withShowCmptBubble(true);

		PolicySRC.SecurityControl securityControl = new PolicySRC.SecurityControl();
		securityControl.withSaveCredential(true).withSaveSecurityCode(true);

		PolicySRC.WebSocket webSocket = new PolicySRC.WebSocket();
		webSocket.setPingPong("0");

		uiControl.setConnBubble(connBubble);
		policySRC.withUiControl(uiControl).withSecurityControl(securityControl).withWebSocket(webSocket);
		policy.withDevUid(devUid).withPolicy(policySRC);
		return policy;
	}

	private PolicyListener listener;
	
	public interface  PolicyListener{
		void onPolicyChanged();
	}
}
