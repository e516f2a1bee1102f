/*
 * Routes a command to listener callbacks in this order: force log-off (message passed, no
 * redirect), then policy update, then log upload, one call per set flag. A null command is
 * ignored.
 */
package com.galsario.remote.service;

import com.galsario.fulong.json.FulongCommandJson;

public abstract class CommandDispatcher implements CommandListener{


	@Override
	public final void handleCommand(FulongCommandJson command,String message){
		if (command == null)
			return;
		command.isForceDisconn();
		if (command.isForceLogOff()){
			onForceLogOff(message,false);
		}
		if (command.isUpdatePolicy()){
			onUpdatePolicy();
		}
		if (command.isUploadLog()){
			onUploadLog();
		}
	}
}
