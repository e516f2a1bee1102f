package com.galsario.remote.utils.download;

import java.util.concurrent.Executor;

/**
 * Holds the executor that the app's background downloads run on.
 */
public class FileDownloadManager {
    private static Executor executor;

    public static synchronized void setExecutor(Executor value) {
        executor = value;
    }
}
