package com.galsario.remote.session.filetransfer.model;

import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.history.FileSessionEvent;
import com.galsario.remote.session.history.SessionEvent;
import com.galsario.remote.session.history.SessionEventStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The transfers of one file-transfer session and their progress. The engine reports progress by
 * the source path of a transfer; every change notifies the observers (on the reporting thread).
 * Each transfer's start and outcome go into the session history. The engine may report on a
 * transfer before the screen has added it; that report is applied when it is added.
 */
public class TransferProgressModel extends Observable {
    private final long sessionId;
    private final ArrayList<TransferItem> items = new ArrayList<>();
    private final Map<String, TransferItem> early = new HashMap<>();

    public TransferProgressModel(long sessionId) {
        this.sessionId = sessionId;
    }

    public void attachObserver(Observer observer) {
        addObserver(observer);
    }

    private void changed() {
        setChanged();
        notifyObservers();
    }

    public void addTransfer(TransferItem item) {
        TransferItem reported;
        synchronized (this) {
            items.add(item);
            reported = early.remove(item.getFile().getPath());
            if (reported != null) {
                item.setTransferredSize(reported.getTransferredSize());
                item.setStatus(reported.getStatus());
            }
        }
        history(item, SessionEvent.Action.START);
        finished(item);
        changed();
    }

    private void history(TransferItem item, SessionEvent.Action action) {
        SessionEventStore.getInstance().record(sessionId, Session.SESSION_TYPE.FILE_TRANSFER,
                new FileSessionEvent(item.getDirection(), action, item.getFile().getName(), item.getFile().getSize()));
    }

    private void finished(TransferItem item) {
        switch (item.getStatus()) {
            case FTC_TX_FINISH:
                history(item, SessionEvent.Action.SUCCESS);
                break;
            case FTC_TX_CANCEL:
                history(item, SessionEvent.Action.CANCEL);
                break;
            case FTC_TX_FAILED:
                history(item, SessionEvent.Action.FAILED);
                break;
            default:
                break;
        }
    }

    public synchronized ArrayList<TransferItem> getItems() {
        return new ArrayList<>(items);
    }

    /**
     * Transfers not done yet.
     */
    public synchronized List<TransferItem> getPendingItems() {
        List<TransferItem> pending = new ArrayList<>();
        for (TransferItem item : items) {
            if (!item.isDone()) {
                pending.add(item);
            }
        }
        return pending;
    }

    public int getRemaining() {
        return getPendingItems().size();
    }

    public synchronized boolean isFailed() {
        for (TransferItem item : items) {
            if (item.getStatus() == FileManagerJni.TransferStatus.FTC_TX_FAILED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bytes done of all transfers, 0 to 100; done transfers count whole.
     */
    public synchronized float getPercent() {
        long total = 0;
        long done = 0;
        for (TransferItem item : items) {
            long size = item.getFile().getSize();
            total += size;
            done += item.isDone() ? size : Math.min(item.getTransferredSize(), size);
        }
        return total == 0 ? (items.isEmpty() ? 0f : 100f * (items.size() - getRemaining()) / items.size())
                : 100f * done / total;
    }

    /**
     * The running transfer of this path; for a path not added yet, the record that keeps what
     * the engine reported until it is.
     */
    private TransferItem find(String path) {
        for (TransferItem item : items) {
            if (!item.isDone() && item.getFile().getPath().equals(path)) {
                return item;
            }
        }
        TransferItem item = early.get(path);
        if (item == null) {
            item = new TransferItem(0, new FileInfo.Builder().setPath(path).build(), null, null);
            early.put(path, item);
        }
        return item;
    }

    public void updateProgress(String path, long transferred, FileManagerJni.TransferStatus status) {
        TransferItem item;
        synchronized (this) {
            item = find(path);
            item.setTransferredSize(transferred);
            item.setStatus(status);
            if (!items.contains(item)) {
                return;
            }
        }
        finished(item);
        changed();
    }

    public void updateStatus(String path, FileManagerJni.TransferStatus status) {
        TransferItem item;
        synchronized (this) {
            item = find(path);
            item.setStatus(status);
            if (!items.contains(item)) {
                return;
            }
        }
        finished(item);
        changed();
    }
}
