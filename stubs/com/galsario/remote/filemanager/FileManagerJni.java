package com.galsario.remote.filemanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the native file engine's constants and records. Paths on the remote disk are
 * '/'-separated and start at "/".
 */
public class FileManagerJni {
    private static final Logger LOG = LoggerFactory.getLogger("ST-FileManager");

    /**
     * A file operation, as the file screen asks for it and as onOperationResult reports it.
     */
    public enum Operation {NONE, NEW, DELETE, RENAME, GET_FILE_LIST}

    /**
     * FM_ERR_NONE is success; FM_ERR_NULLPATH: the path does not exist; FM_ERR_FAILED: any other
     * failure (exists already, no access, I/O).
     */
    public enum ErrorCode {FM_ERR_NONE, FM_ERR_NULLPATH, FM_ERR_FAILED, FM_ERR_CANCEL}

    public enum TransferStatus {FTC_TX_WAITING, FTC_TX_RUNNING, FTC_TX_FINISH, FTC_TX_CANCEL, FTC_TX_FAILED}

    public static class FileInfo {
        public String name;
        public String path;
        public boolean isDirectory;
        public long size;
        public long modifiedTime;
        public long childCount;
    }

    public static class FileInfoHeader {
        public String path;
        public int count;
    }

    public static class RootHeader {
        public String path;
        public String hostName;
    }

    public static class RootLinkInfo {
        public String name;
        public String path;
    }

    public static class RootLinkHeader {
        public String path;
    }

    public static class DriveInfo {
        public String name;
        public String path;
        public long totalSize;
        public long freeSize;
    }

    public static class ErrorReporter {
        public static void report(int error) {
            LOG.warn("file engine error:{}", error);
        }
    }
}
