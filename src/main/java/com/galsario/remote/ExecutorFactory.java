package com.galsario.remote;

import com.galsario.remote.utils.SystemInfo;
import com.galsario.remote.utils.ThreadPoolBuilder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorFactory {

    public enum ExecutorType {
        FULONG,
        TRACKING,
        APP
    }

    /**
     * A null type throws NullPointerException from the switch. Every listed type yields a new pool
     * on each call, owned by the caller.
     */
    public static ExecutorService getExecutor(ExecutorType type) {
        ExecutorService executorService = null;
        switch (type) {
            case FULONG:
                executorService = createFulongExecutor();
                break;
            case TRACKING:
                executorService = createTrackingExecutor();
                break;
            case APP:
                executorService = createAppExecutor();
                break;
        }
        return executorService;
    }

    /* * thread pool of at most max(2 * cpu cores, 8) threads
     * with a fair blocking queue limited to 16 runnable jobs
     * */
    private static ExecutorService createFulongExecutor() {
        ArrayBlockingQueue<Runnable> blockQueue = new ArrayBlockingQueue<>(16, true);
        ThreadPoolBuilder config = new ThreadPoolBuilder();
        config.setKeepAliveTime(60L);
        config.setCorePoolSize(0);
        // For example 4 cores give max(8, 8) = 8 threads, and 8 cores give 16.
        config.setMaxPoolSize(Math.max(SystemInfo.getCpuCoreCount() * 2, 8));
        return config.build(blockQueue);
    }

    /* * thread pool of at most max(2 * cpu cores, 64) threads,
    * jobs are handed directly to threads
    * */
    private static ExecutorService createAppExecutor() {
        SynchronousQueue<Runnable> blockQueue = new SynchronousQueue<>();
        ThreadPoolBuilder config = new ThreadPoolBuilder();

        // For example 8 cores give 64. Only above 32 cores does the cpu term win, e.g. 40 cores
        // give 80.
        int limitCount = Math.max(SystemInfo.getCpuCoreCount() * 2, 64); // at least 64 threads
        config.setKeepAliveTime(30L);
        config.setCorePoolSize(0);
        config.setMaxPoolSize(limitCount);
        return config.build(blockQueue);
    }


    /* * single thread pool for tracking, replaces the
     * oldest job when the queue of 8 overflows, so the latest are kept
     * */
    private static ExecutorService createTrackingExecutor() {

        ArrayBlockingQueue<Runnable> blockQueue = new ArrayBlockingQueue<>(8, true);
        // Dropped jobs are discarded silently, with no exception to the submitter.
        ThreadPoolExecutor.DiscardOldestPolicy rejectedHandler = new ThreadPoolExecutor.DiscardOldestPolicy();

        ThreadPoolBuilder config = new ThreadPoolBuilder();
        config.setKeepAliveTime(30L);
        config.setCorePoolSize(1);
        config.setMaxPoolSize(1); // one thread
        return config.build(blockQueue, rejectedHandler);
    }
}
