/*
 * Shows a non-cancelable progress dialog whose title, message and optional negative button label
 * come from the "title", "message" and "NegativeButton" arguments.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

public class ProgressDialogFragment2 extends androidx.fragment.app.DialogFragment {
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnCancelListener cancelListener;


    /**
     * Must be set before the dialog is created. The negative button appears only when this
     * listener is set and the label is non-empty.
     */
    public void setNegativeListener(DialogInterface.OnClickListener l) {
        this.negativeListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dlg;
        final Bundle bundle = getArguments();
        // Arguments are required here: a fragment without them fails at this line.
        String title = bundle.getString("title");
        String message = bundle.getString("message");
        String negativeButtonText = bundle.getString("NegativeButton");
        dlg = new ProgressDialog(getActivity());
        setCancelable(false);
        dlg.setTitle(title);
        ((ProgressDialog) dlg).setMessage(message);
        if (!TextUtils.isEmpty(negativeButtonText)) {
            if (negativeListener != null)
                ((ProgressDialog) dlg).setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, negativeListener);
        }
        return dlg;
    }

    /**
     * Runs the base cancel handling first, then forwards to cancelListener only when one is set.
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }


}
