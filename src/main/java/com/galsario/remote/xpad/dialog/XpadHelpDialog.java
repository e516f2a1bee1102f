package com.galsario.remote.xpad.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * Game pad help. The Message under "Message" in the arguments goes to its target when the dialog
 * closes.
 */
public class XpadHelpDialog extends XpadMessageDialog {

    @Override
    int textRes() {
        return R.string.xpad_help_text;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Bundle args = getArguments();
        Message message = args != null ? (Message) args.getParcelable("Message") : null;
        if (message != null && message.getTarget() != null) {
            message.sendToTarget();
        }
    }
}
