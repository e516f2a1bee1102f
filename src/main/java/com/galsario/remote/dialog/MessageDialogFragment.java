/*
 * Builds a general message alert from a Bundle of arguments plus listener fields that the nested
 * Builder fills in. Builder creates the fragment and sets its arguments at once, then stores
 * button texts and flags in that Bundle and listeners directly on the fragment. onCreateDialog
 * reads the Bundle through applyArguments. onStart adds links to the message when the enableLink
 * flag was set, onCancel forwards cancellation to the cancel listener, and setTitle and setMessage
 * update a dialog that is already shown.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDialogFragment extends DialogFragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    /**
     * title, message and the two button texts are overwritten from the arguments each time
     * applyArguments runs.
     */
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    /**
     * Set by applyArguments and checked in onStart, which runs after onCreateDialog.
     */
    private boolean linkify;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener cancelListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        applyArguments(dialog);
        final AlertDialog created = dialog.create();
        // canceledOnTouchOutside is applied only when the key is present; otherwise the created
        // dialog keeps its default.
        if (getArguments() != null && getArguments().containsKey("canceledOnTouchOutside")) {
            created.setCanceledOnTouchOutside(getArguments().getBoolean("canceledOnTouchOutside"));
        }
        return created;
    }

    /**
     * With null arguments the builder is left untouched, and the dialog has no title, message or
     * buttons.
     */
    private void applyArguments(AlertDialog.Builder dialog) {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        title = args.getString("title");
        if (title != null) {
            dialog.setTitle(title);
        }

        message = args.getString("message");
        if (message != null) {
            dialog.setMessage(message);
        }

        positiveText = args.getString("PositiveButton");
        if (positiveText != null) {
            // A null listener still gives a button; clicking it then only closes the dialog.
            dialog.setPositiveButton(positiveText, positiveListener);
        }

        negativeText = args.getString("NegativeButton");
        if (negativeText != null) {
            dialog.setNegativeButton(negativeText, negativeListener);
        }

        // Falls back to a single OK button when neither text is usable. Example: PositiveButton ""
        // with no NegativeButton gives a positive button with empty text, because "" is non-null,
        // and also adds the OK button, because both texts count as empty.
        if (TextUtils.isEmpty(positiveText) && TextUtils.isEmpty(negativeText)) {
            dialog.setNegativeButton(R.string.ok_button, null);
        }

        // Read here and used by onStart() once the dialog exists.
        linkify = args.getBoolean("enableLink", false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            // The cancel listener receives BUTTON_NEGATIVE as its which value, so it can share a
            // handler with the negative button.
            cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (linkify) {
            try {
                TextView textView = (TextView) getDialog().findViewById(android.R.id.message);
                if (textView != null) {
                    Linkify.addLinks(textView, Linkify.ALL);
                    textView.setAutoLinkMask(Linkify.ALL);
                }
            } catch (Exception ex) {
                LOG.error("Linkify.addLinks exception:\n", ex);
            }
        }
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setCancelListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setTitle(String title) {
        // applyArguments overwrites this field from the arguments when the dialog is built. A call
        // before then only changes the live dialog if getDialog() is non-null.
        this.title = title;
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    /**
     * As with setTitle, only a live dialog changes, when getDialog() is non-null; the field is
     * overwritten from the arguments when the dialog is next built.
     */
    public void setMessage(String message) {
        this.message = message;
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    /**
     * Fluent builder: each setter returns this, and build returns the same fragment the
     * constructor created, so calling build twice yields one object.
     */
    public static class Builder {
        private final Bundle args = new Bundle();
        private final MessageDialogFragment fragment;

        public Builder() {
            fragment = new MessageDialogFragment();
            // Arguments are set before any value is put; later setters write into this same Bundle
            // object.
            fragment.setArguments(args);
        }

        public Builder title(String title) {
            args.putString("title", title);
            return this;
        }

        public Builder message(String msg) {
            args.putString("message", msg);
            return this;
        }

        public Builder positiveButton(String text, DialogInterface.OnClickListener listener) {
            args.putString("PositiveButton", text);
            // Listeners go straight into the fragment's fields because a Bundle cannot hold them.
            fragment.positiveListener = listener;
            return this;
        }

        public Builder negativeButton(String text, DialogInterface.OnClickListener listener) {
            args.putString("NegativeButton", text);
            fragment.negativeListener = listener;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnClickListener listener) {
            fragment.cancelListener = listener;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            // Unlike the other flags, this is set on the fragment at once rather than stored in
            // the Bundle.
            fragment.setCancelable(cancelable);
            return this;
        }

        public Builder canceledOnTouchOutside(boolean cancel) {
            args.putBoolean("canceledOnTouchOutside", cancel);
            return this;
        }

        public Builder linkify(boolean linkify) {
            args.putBoolean("enableLink", linkify);
            return this;
        }

        public MessageDialogFragment build() {
            return fragment;
        }
    }
}
