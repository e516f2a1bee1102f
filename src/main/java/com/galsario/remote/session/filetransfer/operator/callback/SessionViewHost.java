package com.galsario.remote.session.filetransfer.operator.callback;

import android.app.Activity;
import android.content.Intent;

import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.session.builder.state.ConnStateListener;
import com.galsario.remote.session.filetransfer.model.FileInfo;

import java.util.List;

/**
 * The browser a file operator reports to. Operators may call it from any thread.
 */
public interface SessionViewHost {
    Activity getHostActivity();

    void onTagChanged(String tag);

    /**
     * files must be an ArrayList; rootListing is true for the list of storage roots or drives.
     */
    void onFileListLoaded(List<FileInfo> files, boolean rootListing);

    /**
     * A failed listing comes here with success false, GET_FILE_LIST and its error code.
     */
    void onOperationStateChanged(ConnStateListener.Result state, Boolean success, FileManagerJni.Operation operation, FileManagerJni.ErrorCode errorCode);

    void openFile(Intent intent);
}
