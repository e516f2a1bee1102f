package com.galsario.remote.session.filetransfer.model;

import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.history.FileSessionEvent;
import com.galsario.remote.session.history.SessionEvent;
import com.galsario.remote.session.history.SessionEventStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The transfers of one file-transfer session and their progress. The engine reports progress by
 * the source path of a transfer; every change notifies the observers (on the reporting thread).
 * Each transfer's start and outcome go into the session history.
 */
public class TransferProgressModel extends Observable {
    private final long sessionId;
    private final ArrayList<TransferItem> items = new ArrayList<>();

    public TransferProgressModel(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void attachObserver(Observer observer) {
        addObserver(observer);
    }

    private void changed() {
        setChanged();
        notifyObservers();
    }

    public void addTransfer(TransferItem item) {
        synchronized (this) {
            items.add(item);
        }
        history(item, SessionEvent.Action.START);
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

    private TransferItem find(String path) {
        for (TransferItem item : items) {
            if (!item.isDone() && item.getFile().getPath().equals(path)) {
                return item;
            }
        }
        return null;
    }

    public void updateProgress(String path, long transferred, FileManagerJni.TransferStatus status) {
        TransferItem item;
        synchronized (this) {
            item = find(path);
            if (item == null) {
                return;
            }
            item.setTransferredSize(transferred);
            item.setStatus(status);
        }
        finished(item);
        changed();
    }

    public void updateStatus(String path, FileManagerJni.TransferStatus status) {
        TransferItem item;
        synchronized (this) {
            item = find(path);
            if (item == null) {
                return;
            }
            item.setStatus(status);
        }
        finished(item);
        changed();
    }
}
