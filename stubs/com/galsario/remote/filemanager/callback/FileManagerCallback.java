package com.galsario.remote.filemanager.callback;

import com.galsario.remote.JNILib2;
import com.galsario.remote.filemanager.FileManagerJni;

/**
 * Stand-in for the native file engine's callback interface: how the engine reports listings,
 * operation results and transfer progress of a file-transfer session (connectionId is the session
 * id).
 */
public interface FileManagerCallback {
    void onRootInfo(long connectionId, FileManagerJni.RootHeader root, FileManagerJni.RootLinkInfo[] links,
                    FileManagerJni.DriveInfo[] drives);

    void onRootLinkFiles(long connectionId, FileManagerJni.RootLinkHeader root, FileManagerJni.FileInfo[] files);

    void onFileList(long connectionId, FileManagerJni.FileInfoHeader header, FileManagerJni.FileInfo[] files);

    void onOperationResult(long connectionId, long transferId, FileManagerJni.Operation operation, FileManagerJni.ErrorCode error);

    void onError(long connectionId, int error);

    void onTransferProgress(long connectionId, String path, long current, long total, long transferId,
                            FileManagerJni.TransferStatus status);

    void onTransferFinished(long connectionId, String path);

    void onTransferFailed(long connectionId, String path, FileManagerJni.ErrorCode error);

    void onTransferState(long connectionId, long transferId, JNILib2.TransferState status);
}
