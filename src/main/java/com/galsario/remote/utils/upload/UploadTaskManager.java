package com.galsario.remote.utils.upload;

import java.util.HashMap;
import java.util.Map;

/**
 * The uploads in progress, one per account, so a screen opened again finds its upload.
 */
public class UploadTaskManager {
    private final Map<String, UploadTask> tasks = new HashMap<>();

    public synchronized UploadTask getTask(String key) {
        return tasks.get(key);
    }

    /**
     * Keeps the task under the key unless one is there already; returns the kept one.
     */
    public synchronized UploadTask addTask(String key, UploadTask task) {
        UploadTask existing = tasks.get(key);
        if (existing != null) {
            return existing;
        }
        tasks.put(key, task);
        return task;
    }

    /**
     * Forgets the task if it is the one kept under the key.
     */
    public synchronized void removeTask(String key, UploadTask task) {
        if (tasks.get(key) == task) {
            tasks.remove(key);
        }
    }
}
