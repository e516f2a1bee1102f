package com.galsario.remote.session.connect.dialog;

import android.os.Bundle;

/**
 * The dialogs of the connect phase. Dialogs that take an answer report it to the ActionCallback
 * given to the implementation, tagged with the builder id.
 */
public interface DialogManager {

    /**
     * negativeButton labels the cancel button; null gives the default label.
     */
    void showConnectingDialog(String title, String message, String negativeButton, long builderId);

    void dismissDialog(String tag);

    void dismissAll();

    /**
     * A failure that ends the attempt: closing it cancels the builder.
     */
    void showFailureDialog(String title, String message, long builderId);

    void showErrorDialog(String title, String message, long builderId);

    /**
     * The account's cloud sign-in failed: closing it signs out. A null message gives the default.
     */
    void showFailure(String message);

    /**
     * A short notice that outlives the screen: message, or the text of resId when it is empty.
     */
    void showFailureResource(String message, int resId);

    void showProxyAuthDialog(long builderId);

    /**
     * Computer password; args carry "hintType" and "builderId".
     */
    void showPasswordDialog(Bundle args);

    /**
     * OS sign-in; args carry "builderId", the ServerBean under its simple class name, and
     * "hintType" for the error shown.
     */
    void showHintDialog(Bundle args);

    /**
     * Personal code; args as for showHintDialog.
     */
    void showConfirmDialog(Bundle args);

    void setResultListener(DialogManagerImpl.ResultListener listener);

    /**
     * Gives dialogs the system restored after re-creation their callbacks again.
     */
    void restoreState(Bundle savedState);
}
