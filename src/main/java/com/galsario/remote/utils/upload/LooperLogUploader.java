package com.galsario.remote.utils.upload;

import android.os.Handler;
import android.os.Looper;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.UploadLogRequest;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.UploadLogTask;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads logs one at a time from the thread of a Looper (the cloud service's thread).
 */
public class LooperLogUploader implements LogUploader {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Upload");

    private final Handler handler;
    private File lastUploaded;
    private long lastUploadedTime;

    public LooperLogUploader(Looper looper, Handler.Callback callback) {
        this.handler = new Handler(looper, callback);
    }

    @Override
    public void uploadLog(final File logFile, final ApiConfig config, final UploadLogRequest.UploadReason reason, final boolean forced) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final File file = LogFiles.newest(logFile);
                if (file == null) {
                    LOG.warn("no log to upload in {}", logFile);
                    return;
                }
                if (!forced && file.equals(lastUploaded) && file.lastModified() == lastUploadedTime) {
                    LOG.info("log {} already uploaded", file);
                    return;
                }
                UploadLogTask task = new UploadLogTask(config, file, reason);
                task.setRequestListener(new FulongTask.FulongRequestListener() {
                    @Override
                    public void onResult(FulongTask finished, int status, boolean done) {
                        if (status == 2) {
                            LOG.info("log uploaded, code {}", ((UploadLogTask) finished).getSessionCode());
                            synchronized (LooperLogUploader.this) {
                                lastUploaded = file;
                                lastUploadedTime = file.lastModified();
                            }
                        } else {
                            LOG.warn("log upload failed, status {} {}", status, finished.getErrorInfo());
                        }
                    }
                });
                task.execute();
            }
        });
    }
}
