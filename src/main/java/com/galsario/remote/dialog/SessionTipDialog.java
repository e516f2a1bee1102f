/*
 * Shows a tip message from the "msg" argument in a dialog with no title that only its close button
 * dismisses. The content comes from onCreateView rather than onCreateDialog. onStart then docks
 * the window to the bottom at full width, with a transparent background and the dialogAnim
 * animations, after the base class has shown it.
 */
package com.galsario.remote.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class SessionTipDialog extends androidx.fragment.app.DialogFragment {
    private static int tipCount = 0;
    private static int tipStyle = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title feature has to be dropped before the dialog receives its content view, which
        // is why this is the first step.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View messageView = inflater.inflate(com.galsario.enterprise.CACHATTO2.R.layout.dialog_session_control_tip, null);

        Bundle bundle = getArguments();

        messageView.findViewById(com.galsario.enterprise.CACHATTO2.R.id.bt_tip_close).setOnClickListener(v -> closeTip(v));

        // Arguments are required; a fragment without them fails here.
        String msg = bundle.getString("msg");
        TextView tipMsg = (TextView) messageView.findViewById(com.galsario.enterprise.CACHATTO2.R.id.tv_tip_txt);
        tipMsg.setText(msg);
        setCancelable(false);
        return messageView;
    }

    private void closeTip(View view) {
        dismiss();
    }

    /**
     * The window settings are changed after super.onStart(), which shows the dialog, so the window
     * already exists and the new attributes override its defaults.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(com.galsario.enterprise.CACHATTO2.R.style.dialogAnim);

    }

}
