/*
 * Turns dispatcher callbacks for policy update, log upload and forced log-off into command objects
 * on the shared CommandQueue. Each override first runs the adapter's base handler. It then parses
 * a one-flag JSON literal into a FulongCommandJson and enqueues it, which notifies the queue's
 * observers. A single instance is created lazily by getInstance.
 */
package com.galsario.remote.command;

import com.galsario.fulong.command.CommandDispatcher;
import com.galsario.fulong.command.CommandListenerAdapter;
import com.galsario.fulong.GsonHolder;
import com.galsario.fulong.json.FulongCommandJson;

public class CommandListener extends CommandListenerAdapter {

    private static CommandListener instance;

    private CommandListener() {
	super();
    }

    public static CommandListener getInstance() {
	if(null == instance) {
	    synchronized(CommandListener.class) {
		if(null == instance) {
		    instance = new CommandListener();
		}
	    }
	}
	return instance;
    }

    @Override
    public void onUpdatePolicy(CommandDispatcher dispatcher) {
	super.onUpdatePolicy(dispatcher);
	// The command comes from deserialising a literal through the shared Gson instance, so the flag
	// lands on whichever FulongCommandJson field is bound to that key.
	FulongCommandJson json = GsonHolder.getInstance().fromJson("{\n" +
		"\"update_policy\":true\n" +
		"}", FulongCommandJson.class);
	CommandQueue.getInstance().enqueue(json);
    }

    @Override
    public void onUploadLog(CommandDispatcher dispatcher) {
	super.onUploadLog(dispatcher);
	FulongCommandJson json = GsonHolder.getInstance().fromJson("{\n" +
		"\"upload_log\":true\n" +
		"}", FulongCommandJson.class);
	CommandQueue.getInstance().enqueue(json);
    }

    @Override
    public void onForceLogOff(CommandDispatcher dispatcher) {
	super.onForceLogOff(dispatcher);
	FulongCommandJson json = GsonHolder.getInstance().fromJson("{\n" +
		"\"force_logoff\":true\n" +
		"}", FulongCommandJson.class);
	CommandQueue.getInstance().enqueue(json);
    }
}
