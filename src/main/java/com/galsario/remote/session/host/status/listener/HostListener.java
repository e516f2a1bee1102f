package com.galsario.remote.session.host.status.listener;

import com.galsario.remote.JNILib2;
import com.galsario.remote.filemanager.FileManagerJni;

/**
 * File manager events that ClientService relays to the screen browsing the remote computer.
 */
public interface HostListener {
    void onRootInfo(long connectionId, FileManagerJni.RootHeader root, FileManagerJni.RootLinkInfo[] links,
                    FileManagerJni.DriveInfo[] drives);

    void onRootLinkFiles(long connectionId, FileManagerJni.RootLinkHeader root, FileManagerJni.FileInfo[] files);

    void onFileList(long connectionId, FileManagerJni.FileInfoHeader header, FileManagerJni.FileInfo[] files);

    void onOperationResult(long connectionId, long transferId, FileManagerJni.Operation operation, FileManagerJni.ErrorCode error);

    void onError(long connectionId, int error);

    void onTransferState(long connectionId, long transferId, JNILib2.TransferState status);
}
