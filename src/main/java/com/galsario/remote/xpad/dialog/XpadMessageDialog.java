package com.galsario.remote.xpad.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * A game pad help text under the game pad title, closed by one button.
 */
abstract class XpadMessageDialog extends DialogFragment {

    abstract int textRes();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.xpad_help_title)
                .setMessage(textRes())
                .setPositiveButton(R.string.close_button, null)
                .create();
    }
}
