/*
 * Runs cloud work on a private HandlerThread. startCloudService creates the thread and handler,
 * sets STARTED and observes CommandQueue. runCloudTask then posts the features task,
 * sendSessionLog posts a session log report, refreshPolicy hands the handler to the
 * PolicyProvider, and uploadFile goes through a FileUploadHandler on the same looper. These four
 * act only in STARTED and otherwise just log. When CommandQueue notifies, its pending commands go
 * to the CommandListener and are then removed from the queue. stopCloudService cancels the work,
 * quits the looper and joins the thread.
 */
package com.galsario.remote.service;

import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.galsario.fulong.api.UploadLogRequest;
import com.galsario.fulong.api.session.SessionLogRequest;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.session.SessionLogReportTask;
import com.galsario.remote.AppContext;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.utils.upload.LogUploader;
import com.galsario.remote.utils.upload.LooperLogUploader;

import java.io.File;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudServiceBinder extends Binder implements Handler.Callback, CloudTaskController, Observer {
	private static final Logger logger = LoggerFactory.getLogger("ST-STR");
	enum CommandStatus {IDLE, STARTING, STARTED, STOPPING, STOPPED};
	private CloudTask cloudTask;
	/**
	 * Null until the first start; stopCloudService treats null like IDLE.
	 */
	private CommandStatus commandStatus;
	
	private Handler handler;
	private HandlerThread handlerThread;
	private final CommandQueue observable;
	private final PolicyProvider cloudTaskRunner;
	private final CommandListener serviceCallback;
	/**
	 * Package-visible so FeaturesCloudTask can reach its fulong context.
	 */
	final AppContext cloudServiceQueue;
	/**
	 * Built lazily by uploadFile on the current looper, nulled on stop and rebuilt after the next
	 * start.
	 */
	private FileUploadHandler fileUploadHandler;
	
	private class FileUploadHandler implements Handler.Callback {
		private final LogUploader uploader;
		
		public FileUploadHandler() {
			// Needs handlerThread already started; it is only constructed from uploadFile while
			// STARTED.
			uploader = new LooperLogUploader(handlerThread.getLooper(), this);	
		}
		
		private synchronized void uploadFileAsync(File logFile) {

			uploader.uploadLog(logFile,
				cloudServiceQueue.getFulongContext(),
				UploadLogRequest.UploadReason.UPLOAD_RESON_BACKEND, true);
		}

		@Override
		public boolean handleMessage(Message msg) {
			String filePath = (String)msg.obj;
			if(!TextUtils.isEmpty(filePath)) {
				uploadFileAsync(new File(filePath));
			}
			return false;
		}
	}
	
	/**
	 * Posted to the handler as a Runnable. run cancels this instance's previous request before
	 * building a new one, so each instance has at most one request in flight.
	 */
	abstract class CloudTask implements FulongTask.FulongRequestListener, Runnable {
		private FulongTask taskLogger;
		public final void cancelRunningTask() {
			logger.trace("");
			if(taskLogger != null) {
				taskLogger.cancel();
			}
		}
		
		public abstract FulongTask buildTask();
		
		@Override
		public final void run() {
			logger.trace("");
			if(taskLogger != null) {
				taskLogger.cancel();
			}
			
			taskLogger = buildTask();
			
			if (taskLogger != null) {
				taskLogger.setRequestListener(this);
				taskLogger.execute();
			} else {
				logger.warn("CloudService buildTask failed");
			}
		}

		@Override
		public void onResult(FulongTask task, int status, boolean r) {
			if(r) {
				CommandQueue commandQueue = CommandQueue.getInstance();
				commandQueue.setStatus(status);
				DiscoveryErrorInfo errInfo = task.getErrorInfo();
				
				commandQueue.setError(errInfo == null ? "" : errInfo.getMessage());
			}
		}
	}
	
	private class SessionLogTask extends CloudTask{
		private final Session session;
		private final Long logId;
		
		/**
		 * The log id is the session's timestamp taken here; a null session gives a null id, and
		 * buildTask returns null.
		 */
		private SessionLogTask(Session session) {
			this.session = session;
			this.logId = session != null ? session.flags.getTimestamp() : null;
		}

		@Override
		public FulongTask buildTask() {
			if(session == null) {
				return null;
			}
			
			try {
				if(logId != null) {
					String email = cloudServiceQueue.getFulongContext().getEmail();
					Session.SessionConnType conn_type = session.serverInfo != null ? session.serverInfo.getSessionConnType() : null;
					// Falls back to 1 when serverInfo or its connection type is absent.
					int conntype = conn_type != null ? conn_type.getValue() : 1;
					logger.trace("Session conntype:{}, session:{}", conntype, session);
					ServerBean server = session.serverBean;
					int osType = server.getCategory();
					// categories other than 3, 4 and 8-10 are reported as 4
					if(osType != 3 && osType != 4) {
						switch(osType) {
						case 8:
						case 9:
						case 10:
							break;
						default:
							osType = 4;
							
							break;
						}
					}
					
					// Example: category 5 is sent as "4" and 9 stays "9". Session type is always
					// "2" and the result always SUCCESS. Any exception is logged and null
					// returned, so run only logs a warning.
					return new SessionLogReportTask.Builder(cloudServiceQueue.getFulongContext())
						.setOsType(String.valueOf(osType))
						.setConnType(String.valueOf(conntype)).setSessionType(String.valueOf(2))
						.setResult(SessionLogRequest.Result.SUCCESS).setEmail(email)
						.setMacUid(server.getMacUid()).setLogId(String.valueOf(logId)).build();
				} else {
					logger.warn("buildSessionLogTask exception: empty logId");
				}
			} catch (Exception e) {
				logger.error("buildSessionLogTask exception:\n", e);
			}
			
			return null;
		}
	}
	/**
	 * No thread is created here; startCloudService must run before any posting method does
	 * anything.
	 */
	public CloudServiceBinder(CommandListener forwarder, AppContext queue) {
		cloudTask = new FeaturesCloudTask(this);
		cloudTaskRunner = PolicyManager.getInstance();
		serviceCallback = forwarder;
				
		cloudServiceQueue = queue;
		observable = CommandQueue.getInstance();
	}
	

	@Override
	public synchronized void startCloudService() {
		logger.trace("");
		// A second start while STARTING or STARTED is ignored, so only one thread exists.
		if(commandStatus == CommandStatus.STARTING 
			|| commandStatus == CommandStatus.STARTED ) {
			logger.info("CloudService thread is already started");
		} else {
			setCommandStatus(CommandStatus.STARTING);
			handlerThread = new HandlerThread("CloudService");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
			setCommandStatus(CommandStatus.STARTED);
			
			observable.addObserver(this);			
		}
	}

	@Override
	public synchronized void stopCloudService() {
		logger.trace("");
		if (commandStatus == null || commandStatus == CommandStatus.IDLE 
		|| commandStatus == CommandStatus.STOPPING 
		|| commandStatus == CommandStatus.STOPPED ) {
			logger.info("command already in stop or idle, status:{}", commandStatus);
		} else {
			// Order matters: drop the queued features run and cancel its request, stop the policy
			// runner, clear everything else posted, including session logs, stop observing, then
			// quit and join. join waits for the message being handled to finish.
			setCommandStatus(CommandStatus.STOPPING);
			stopTask();
			cancelTask();
			onStopTasks();
			onStartTasks();

			handler.removeCallbacksAndMessages(null);
			
			observable.deleteObserver(this);
			
			handlerThread.getLooper().quit();
			// Its uploader is tied to the looper that is quitting.
			fileUploadHandler = null;
			
			try {
				handlerThread.join();
			} catch (InterruptedException e) {
				logger.error("Stop exception:\n", e);
			}
			
			setCommandStatus(CommandStatus.STOPPED);
		}
	}
	
	@Override
	public synchronized void runCloudTask() {
		logger.trace("");
		if (CommandStatus.STARTED == commandStatus) {
			// Removing first collapses repeated calls into one pending run.
			handler.removeCallbacks(cloudTask);
			handler.post(cloudTask);
		} else {
			logger.info("command already in stop or idle, status:{}", commandStatus);
		}
	}

	public void stopTask() {
		logger.trace("");
		handler.removeCallbacks(cloudTask);
		cloudTask.cancelRunningTask();
	}

	@Override
	public synchronized void refreshPolicy(long delay) {
		logger.trace("");
		if (CommandStatus.STARTED == commandStatus) {
			// The handler is passed on each call because every restart replaces it.
			cloudTaskRunner.setHandler(handler);
			cloudTaskRunner.schedulePolicyRefresh(delay, cloudServiceQueue);
		} else {
			logger.info("command already in stop or idle, status:{}", commandStatus);
		}
	}

	public void cancelTask() {
		logger.trace("");
		cloudTaskRunner.stop();
	}

	@Override
	public synchronized void uploadFile(File file) {
		logger.trace("");
		if (CommandStatus.STARTED == commandStatus) {
			if (fileUploadHandler == null) {
				fileUploadHandler = new FileUploadHandler();
			}
			fileUploadHandler.uploadFileAsync(file);
		} else {
			logger.info("command already in stop or idle, status:{}", commandStatus);
		}
	}

	public void onStartTasks() {
		logger.trace("");
	}

	@Override
	public synchronized void sendSessionLog(Session session) {
		logger.trace("");
		if (CommandStatus.STARTED == commandStatus) {
			// Each call posts a new report; calls are not merged.
			handler.post(new SessionLogTask(session));
		} else {
			logger.info("command already in stop or idle, status:{}", commandStatus);
		}
	}

	public void onStopTasks() {
		logger.trace("");
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Marks any message as handled without acting on it.
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		logger.trace("");
		// The cast holds only while this observes CommandQueue, the only Observable registered in
		// startCloudService.
		CommandQueue queue = (CommandQueue)observable;
		
		List<FulongCommandJson> commands = queue.getCommands();
		if(commands != null) {

			logger.info("pending fulong command size:{}", commands.size());
			for(FulongCommandJson json : commands) {
				// Every command receives the same queue-wide error string.
				serviceCallback.handleCommand(json, queue.getError());
			}
			
			//clear commands, avoid to process the same commands again
			queue.removeCommands(commands);
		}
	}

	/**
	 * Logs only on an actual change.
	 */
	private void setCommandStatus(CommandStatus status) {
		if(commandStatus != status) {
			commandStatus = status;
			logger.trace("--> command status:{}", status);
		}
	}
}
