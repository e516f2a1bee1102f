package com.galsario.remote.session.transfer.remote.source;

import com.galsario.remote.session.host.status.listener.HostListener;
import com.galsario.remote.session.filetransfer.model.FileInfo;
import com.galsario.remote.session.filetransfer.operator.executor.FileOperator;

/**
 * The remote computer's files: besides browsing, it moves files in both directions. Each
 * transfer returns the engine's transfer id.
 */
public interface TransferDataSource extends FileOperator {
    long download(FileInfo localDir, FileInfo remoteFile, String name);

    long upload(FileInfo localFile, FileInfo remoteDir, String name);

    /**
     * The listener the service hands the engine's file manager events to.
     */
    HostListener getLoader();
}
