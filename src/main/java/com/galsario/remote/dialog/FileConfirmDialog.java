/*
 * Shows a two-button confirmation dialog whose title, message and labels come from the fragment
 * arguments, and forwards each press to a listener the caller registers before showing. When the
 * "isSingleFileAction" argument is true, the positive press hands on the FileInfo read from the
 * "FileInfoBase" argument through the three-argument callback; otherwise the two-argument one is
 * used. A press is dropped when its listener is null.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.remote.session.filetransfer.model.FileInfo;

import java.io.Serializable;

public class FileConfirmDialog extends DialogFragment {

    private ConfirmListener confirmListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnCancelListener cancelListener;

    public interface ConfirmListener {
        void onConfirm(DialogInterface dialog, int which);

        void onConfirm(DialogInterface dialog, int which, FileInfo fileInfo);
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");
        String positiveButton = args.getString("PositiveButton");
        String negativeButton = args.getString("NegativeButton");
        boolean isSingleFileAction = args.getBoolean("isSingleFileAction");
        FileInfo fileInfo = null;
        if (isSingleFileAction) {
            // Read only for single-file actions; a missing entry leaves fileInfo null, and that
            // null is still passed to the three-argument callback.
            Serializable tmp = args.getSerializable("FileInfoBase");
            if (tmp != null) {
                fileInfo = (FileInfo) tmp;
            }
        }
        final boolean finalIsSingleFileAction = isSingleFileAction;
        final FileInfo finalFileInfo = fileInfo;
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener field is read at click time, so a listener set after the
                        // dialog is built still receives the press.
                        if (confirmListener != null) {
                            if (finalIsSingleFileAction) {
                                confirmListener.onConfirm(dialog, which, finalFileInfo);
                            } else {
                                confirmListener.onConfirm(dialog, which);
                            }
                        }
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, which);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
