package com.galsario.remote.whiteboard.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * Shown while the whiteboard starts.
 */
public class WbProgressDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.wb_progress_text)
                .setView(new ProgressBar(requireActivity()))
                .create();
    }
}
