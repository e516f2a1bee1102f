package com.galsario.remote.utils.upload;

import java.io.File;

/**
 * The log file an upload sends.
 */
final class LogFiles {
    private LogFiles() {
    }

    /**
     * The file itself, or for a folder its most recently written file; null when there is none.
     */
    static File newest(File fileOrFolder) {
        if (fileOrFolder == null || !fileOrFolder.isDirectory()) {
            return fileOrFolder;
        }
        File newest = null;
        File[] files = fileOrFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest;
    }
}
