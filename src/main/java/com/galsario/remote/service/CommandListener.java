/*
 * Callbacks for remote commands (force log-off, policy update, log upload) and the method that
 * dispatches a command to them.
 */
package com.galsario.remote.service;

import com.galsario.fulong.json.FulongCommandJson;

public interface CommandListener {
	
	void onForceLogOff(String message, boolean redirect);
	
	void onUpdatePolicy();
	
	void onUploadLog();

	void handleCommand(FulongCommandJson command,String message);
}
