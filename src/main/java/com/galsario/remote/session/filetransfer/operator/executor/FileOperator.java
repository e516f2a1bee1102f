package com.galsario.remote.session.filetransfer.operator.executor;

import com.galsario.remote.filemanager.core.FileManager;
import com.galsario.remote.session.filetransfer.model.FileInfo;
import com.galsario.remote.session.filetransfer.operator.callback.SessionViewHost;

import java.util.List;

/**
 * File operations of one browser. Results go to the SessionViewHost given to load().
 */
public interface FileOperator {
    /**
     * cacheStore is the session's file manager; the local operator gets null and session id 0.
     */
    void load(SessionViewHost host, FileManager cacheStore, long sessionId);

    void listHome(FileInfo dir);

    void listFolder(FileInfo dir);

    void openFile(FileInfo file);

    void rename(FileInfo file, String newName);

    void delete(List<FileInfo> files);

    void createFolder(FileInfo folder);
}
