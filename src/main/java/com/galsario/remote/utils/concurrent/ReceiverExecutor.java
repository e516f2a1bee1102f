package com.galsario.remote.utils.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs session data receivers, each on its own pooled thread.
 */
public class ReceiverExecutor {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void start(Runnable receiver) {
        EXECUTOR.execute(receiver);
    }
}
