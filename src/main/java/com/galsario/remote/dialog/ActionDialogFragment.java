/*
 * Shows an alert with a title and message from the fragment arguments and a single OK button. A
 * click goes to a supplied listener, or else runs a callback chosen by an action code. Callers set
 * the callback and action code before the dialog is shown, and onCreateDialog reads the arguments,
 * including a builderId that action 105 passes back. onStart turns web addresses and similar text
 * in the message into links, and onCancel forwards cancellation to the fallback listener when one
 * is set.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.ActionCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionDialogFragment extends DialogFragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");
    private ActionCallback callback;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener fallbackListener;
    /**
     * Selects the built-in OK action: 105 and 110 trigger the callback, and any other value makes
     * the button only close the dialog.
     */
    private int actionCode;
    /**
     * Read from the builderId argument in onCreateDialog and passed to callback.onAction for
     * action 105.
     */
    private long builderId;

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments must be non-null here or this throws NullPointerException; a missing
        // builderId key yields 0.
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        builderId = getArguments().getLong("builderId");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .create();

        // The OK button always sits in the negative slot. positiveListener takes precedence over
        // fallbackListener, and the action-code listener is used only when both are null.
        if (positiveListener != null) {
            dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.ok_button), positiveListener);
        } else if (fallbackListener != null) {
            dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.ok_button), fallbackListener);
        } else {
            // pre-defined action selected by the action code
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no callback set, or a code other than 105 or 110, the click
                            // just dismisses the dialog.
                            if (callback != null) {
                                switch (actionCode) {
                                    case 105:
                                        callback.onAction(builderId);
                                        break;

                                    case 110:
                                        callback.onAction();
                                        break;
                                }
                            }
                        }
                    });
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Runs each time the dialog starts. android.R.id.message is the AlertDialog's message
            // view, and any exception from linkifying is logged rather than thrown, so the dialog
            // still shows.
            TextView textView = (TextView) getDialog().findViewById(android.R.id.message);
            if (textView != null) {
                Linkify.addLinks(textView, Linkify.ALL);
                textView.setAutoLinkMask(Linkify.ALL);
            }
        } catch (Exception ex) {
            LOG.error("Linkify.addLinks exception:\n", ex);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside touch is reported to the fallback listener as if the negative
        // button had been clicked.
        if (fallbackListener != null) {
            fallbackListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    public void setTitle2(String title) {
        // Replaces the message text, not the title, and does nothing while getDialog() is null.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(title);
        }
    }

    public void setWindowTitle(String title) {
        // Requires getDialog() to be non-null, or this throws NullPointerException.
        getDialog().setTitle(title);
    }
}
