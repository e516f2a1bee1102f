package com.galsario.remote.session.filetransfer.model;

import java.io.Serializable;

/**
 * A file or folder of this device or of the remote computer, as the file screen shows it.
 */
public class FileInfo implements Serializable {
    public enum FileType {FILE, DIRECTORY, LINK}

    public enum FileLocation {LOCAL, REMOTE}

    public enum StorageType {INTERNAL, SDCARD}

    /**
     * A Windows computer names its paths with '\'.
     */
    public enum ServerType {SERVER_DEFAUTLT, SERVER_WINDOW}

    private final String name;
    private final String path;
    private final FileType type;
    private final FileLocation location;
    private final StorageType storageType;
    private final ServerType serverType;
    private final long size;
    private final long modifiedTime;
    private final long childCount;
    private final boolean root;

    private FileInfo(Builder builder) {
        name = builder.name;
        path = builder.path;
        type = builder.type;
        location = builder.location;
        storageType = builder.storageType;
        serverType = builder.serverType;
        size = builder.size;
        modifiedTime = builder.modifiedTime;
        childCount = builder.childCount;
        root = builder.root;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public FileType getType() {
        return type;
    }

    public FileLocation getLocation() {
        return location;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public long getSize() {
        return size;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public long getChildCount() {
        return childCount;
    }

    public boolean isRoot() {
        return root;
    }

    @Override
    public String toString() {
        return "FileInfo{" + location + ":" + path + '}';
    }

    public static class Builder {
        private String name;
        private String path;
        private FileType type = FileType.FILE;
        private FileLocation location = FileLocation.LOCAL;
        private StorageType storageType;
        private ServerType serverType = ServerType.SERVER_DEFAUTLT;
        private long size;
        private long modifiedTime;
        private long childCount;
        private boolean root;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setType(FileType type) {
            this.type = type;
            return this;
        }

        public Builder setLocation(FileLocation location) {
            this.location = location;
            return this;
        }

        public Builder setStorageType(StorageType storageType) {
            this.storageType = storageType;
            return this;
        }

        public Builder setServerType(ServerType serverType) {
            this.serverType = serverType;
            return this;
        }

        public Builder setSize(long size) {
            this.size = size;
            return this;
        }

        public Builder setModifiedTime(long modifiedTime) {
            this.modifiedTime = modifiedTime;
            return this;
        }

        public Builder setChildCount(long childCount) {
            this.childCount = childCount;
            return this;
        }

        public Builder setRoot(boolean root) {
            this.root = root;
            return this;
        }

        /**
         * Without a name, the last part of the path is the name.
         */
        public FileInfo build() {
            if (name == null && path != null) {
                String trimmed = path.replaceAll("[/\\\\]+$", "");
                name = trimmed.substring(Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\')) + 1);
            }
            return new FileInfo(this);
        }
    }
}
