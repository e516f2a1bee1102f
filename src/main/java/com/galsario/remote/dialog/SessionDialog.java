/*
 * Adds to MessageDialogFragment an optional "sessionId" argument. It is read in onCreateDialog
 * before the parent builds the dialog, so getSessionId returns null before that or when the key is
 * absent. The arguments must exist, or the containsKey call fails.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.os.Bundle;

public class SessionDialog extends MessageDialogFragment {
    private Long sessionId = null;

    public Long getSessionId() {
        return sessionId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle.containsKey("sessionId")) {
            this.sessionId = getArguments().getLong("sessionId");
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
