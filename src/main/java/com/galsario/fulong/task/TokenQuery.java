package com.galsario.fulong.task;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a task and lets a worker thread wait for its status.
 */
public class TokenQuery implements FulongTask.FulongRequestListener {
    private final FulongTask task;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile int status;

    public TokenQuery(FulongTask task) {
        this.task = task;
    }

    public void start() {
        task.setRequestListener(this);
        task.execute();
    }

    /** Blocks until the task reported, then returns its status. */
    public int awaitResult() throws InterruptedException {
        done.await();
        return status;
    }

    /** The task reports status 1, which also ends a wait. */
    public void cancel() {
        task.cancel();
    }

    public FulongTask getTask() {
        return task;
    }

    @Override
    public void onResult(FulongTask task, int status, boolean finished) {
        this.status = status;
        done.countDown();
    }
}
