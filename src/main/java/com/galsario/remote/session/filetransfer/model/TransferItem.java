package com.galsario.remote.session.filetransfer.model;

import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.session.history.SessionEvent;

import java.io.Serializable;

/**
 * One queued upload or download: the engine's transfer id, the source file, the target folder and
 * the direction (FILE_UPLOAD or FILE_DOWN), with how far it got.
 */
public class TransferItem implements Serializable {
    private final long transferId;
    private final FileInfo file;
    private final FileInfo targetDir;
    private final SessionEvent.EventType direction;
    private FileManagerJni.TransferStatus status = FileManagerJni.TransferStatus.FTC_TX_WAITING;
    private long transferredSize;

    public TransferItem(long transferId, FileInfo file, FileInfo targetDir, SessionEvent.EventType direction) {
        this.transferId = transferId;
        this.file = file;
        this.targetDir = targetDir;
        this.direction = direction;
    }

    public long getTransferId() {
        return transferId;
    }

    public FileInfo getFile() {
        return file;
    }

    public FileInfo getTargetDir() {
        return targetDir;
    }

    public SessionEvent.EventType getDirection() {
        return direction;
    }

    public FileManagerJni.TransferStatus getStatus() {
        return status;
    }

    public long getTransferredSize() {
        return transferredSize;
    }

    void setStatus(FileManagerJni.TransferStatus status) {
        this.status = status;
    }

    void setTransferredSize(long transferredSize) {
        this.transferredSize = transferredSize;
    }

    /**
     * Finished, cancelled or failed.
     */
    public boolean isDone() {
        return status == FileManagerJni.TransferStatus.FTC_TX_FINISH || status == FileManagerJni.TransferStatus.FTC_TX_CANCEL
                || status == FileManagerJni.TransferStatus.FTC_TX_FAILED;
    }
}
