package com.galsario.remote.whiteboard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * Whiteboard help. Shown by itself once (isFirstShow/setFirstShown remember that), or on request
 * (manual), which closes with "close" instead of "continue".
 */
public class WbHelpPagerDialog extends DialogFragment {
    private static final String PREFS = "whiteboard_help";
    private static final String KEY_SHOWN = "shown";
    private static final String STATE_MANUAL = "manual";

    private boolean manual;

    public static boolean isFirstShow(Context context) {
        return !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SHOWN, false);
    }

    public static void setFirstShown(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOWN, true).apply();
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            manual = savedInstanceState.getBoolean(STATE_MANUAL, manual);
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.wb_help_title)
                .setMessage(R.string.wb_help_text)
                .setPositiveButton(manual ? R.string.close_button : R.string.continue_button, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_MANUAL, manual);
    }
}
