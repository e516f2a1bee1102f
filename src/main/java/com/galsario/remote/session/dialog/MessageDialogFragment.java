/*
 * Hosts a TouchModeHintDialog as a frameless full-screen fragment and, on dismissal, delivers a
 * Message the caller supplied. onCreate fixes the style and records the current orientation.
 * onCreateDialog reads the multi-touch flag and server type from the arguments. onStart stretches
 * the window and restores the dialog's state from the same arguments, and onConfigurationChanged
 * repeats the pager and state work only when the orientation really changed. setMessage must be
 * called before dismissal for anything to be sent.
 */
package com.galsario.remote.session.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.hint.HintDialog;
import com.galsario.remote.session.hint.TouchModeHintDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDialogFragment extends androidx.fragment.app.DialogFragment {

    private static final Logger logger = LoggerFactory.getLogger("ST-Main");

    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Optional and held only in a field, so it is lost if the fragment is recreated.
     */
    private Message message;

    public MessageDialogFragment() {
    }

    public void setMessage(Message msg) {
        message = msg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        logger.trace("");

        super.onCreate(savedInstanceState);
        // style 2: no frame
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_Fullscreen);

        Configuration configuration = getResources().getConfiguration();
        // Baseline for onConfigurationChanged, which acts only when the new orientation differs
        // from this value.
        orientation = configuration.orientation;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        logger.trace("");

        Bundle bundle = getArguments();
        boolean enableMultiTouch = false;
        // Used only when there are no arguments at all; a bundle without "KEY_SERVER_TYPE" makes
        // getInt return 0 instead.
        int serverType = 65535;
        if (null != bundle) {
            enableMultiTouch = bundle.getBoolean("KEY_ENABLE_MULTITOUCH");
            serverType = bundle.getInt("KEY_SERVER_TYPE");
        }

        return new TouchModeHintDialog(getActivity(), enableMultiTouch, serverType);
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Size and transparent background are reapplied on every onStart(), not only the
            // first.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
        if (getDialog() != null) {
            HintDialog sessionDialog = (HintDialog) getDialog();
            // Runs on every onStart, so returning to the fragment re-applies the state stored in
            // the arguments.
            sessionDialog.restoreState(getArguments());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (message != null) {
            // Sent after super.onDismiss and delivered to the message's own target Handler; with
            // no message set, nothing is sent.
            message.sendToTarget();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            // The cast to the subclass matches onCreateDialog, which creates a
            // TouchModeHintDialog; the pager is resumed before state is restored.
            TouchModeHintDialog sessionDialog = (TouchModeHintDialog) getDialog();
            sessionDialog.resumePager();
            sessionDialog.restoreState(getArguments());
        }
    }
}
