package com.galsario.remote.session.history;

/**
 * A transfer (FILE_FTC, with its direction) or a file operation (FILE_OPERATION) in a
 * file-transfer session's history.
 */
public class FileSessionEvent extends SessionEvent {
    public enum Operation {RENAME, NEW, DELETE}

    private final EventType direction;
    private final String fileName;
    private final long fileSize;
    private final Operation operation;
    private final String newName;

    public FileSessionEvent(EventType direction, Action action, String fileName, long fileSize) {
        super(EventType.FILE_FTC, action);
        this.direction = direction;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.operation = null;
        this.newName = null;
    }

    public FileSessionEvent(Operation operation, Action action, String itemName, String newName) {
        super(EventType.FILE_OPERATION, action);
        this.direction = null;
        this.fileName = itemName;
        this.fileSize = 0;
        this.operation = operation;
        this.newName = newName;
    }

    public EventType getDirection() {
        return direction;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getItemName() {
        return fileName;
    }

    public String getNewName() {
        return newName;
    }
}
