package com.galsario.remote.utils.upload;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.UploadLogRequest;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.UploadLogTask;

import java.io.File;
import java.util.Observable;

/**
 * One log upload that a screen can watch: observers hear every change of state, and once it is
 * STOPPED it tells whether it succeeded, with the upload's code or the error code.
 */
public class UploadTask extends Observable {

    public enum State {
        INIT, STARTING, STARTED, STOPPING, STOPPED
    }

    private final File logFile;
    private final ApiConfig config;
    private final UploadLogRequest.UploadReason reason;
    private State state = State.INIT;
    private boolean success;
    private String uploadId;
    private Integer errorCode;
    private UploadLogTask task;

    private UploadTask(UploadTaskBuilder builder) {
        this.logFile = builder.logFile;
        this.config = builder.config;
        this.reason = builder.reason;
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized boolean isSuccess() {
        return success;
    }

    public synchronized String getUploadId() {
        return uploadId;
    }

    /**
     * The cloud's error code, or the task's status when the cloud gave none; null on success.
     */
    public synchronized Integer getErrorCode() {
        return errorCode;
    }

    private void setState(State newState) {
        synchronized (this) {
            if (state == newState) {
                return;
            }
            state = newState;
        }
        setChanged();
        notifyObservers();
    }

    /**
     * Starts the upload unless one is already running.
     */
    public void start() {
        synchronized (this) {
            if (state == State.STARTING || state == State.STARTED) {
                return;
            }
            success = false;
            uploadId = null;
            errorCode = null;
        }
        setState(State.STARTING);
        File file = LogFiles.newest(logFile);
        if (file == null) {
            synchronized (this) {
                errorCode = -1;
            }
            setState(State.STOPPED);
            return;
        }
        task = new UploadLogTask(config, file, reason);
        task.setRequestListener(new FulongTask.FulongRequestListener() {
            @Override
            public void onResult(FulongTask finished, int status, boolean done) {
                synchronized (UploadTask.this) {
                    success = status == 2;
                    if (success) {
                        uploadId = ((UploadLogTask) finished).getSessionCode();
                    } else if (finished.getErrorInfo() != null && finished.getErrorInfo().getCode() != null) {
                        errorCode = finished.getErrorInfo().getCode();
                    } else {
                        errorCode = status;
                    }
                }
                setState(State.STOPPED);
            }
        });
        setState(State.STARTED);
        task.execute();
    }

    public static class UploadTaskBuilder {
        private File logFile;
        private ApiConfig config;
        private UploadLogRequest.UploadReason reason;

        public UploadTaskBuilder setLogFile(File logFile) {
            this.logFile = logFile;
            return this;
        }

        public UploadTaskBuilder setApiConfig(ApiConfig config) {
            this.config = config;
            return this;
        }

        public UploadTaskBuilder setReason(UploadLogRequest.UploadReason reason) {
            this.reason = reason;
            return this;
        }

        /**
         * A user's upload is always sent, even of a log sent before.
         */
        public UploadTaskBuilder setForced(boolean forced) {
            return this;
        }

        public UploadTask build() {
            return new UploadTask(this);
        }
    }
}
