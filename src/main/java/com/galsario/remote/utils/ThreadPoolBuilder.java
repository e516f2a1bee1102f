package com.galsario.remote.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Collects the sizes of a thread pool and builds it on a given work queue.
 */
public class ThreadPoolBuilder {
    private long keepAliveSeconds;
    private int corePoolSize;
    private int maxPoolSize = 1;

    public void setKeepAliveTime(long seconds) {
        this.keepAliveSeconds = seconds;
    }

    public void setCorePoolSize(int size) {
        this.corePoolSize = size;
    }

    public void setMaxPoolSize(int size) {
        this.maxPoolSize = size;
    }

    public ExecutorService build(BlockingQueue<Runnable> queue) {
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, queue);
    }

    public ExecutorService build(BlockingQueue<Runnable> queue, RejectedExecutionHandler handler) {
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, queue, handler);
    }
}
