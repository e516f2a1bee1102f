/*
 * Shows a fixed help layout in an untitled, cancelable alert whose only control is an OK button
 * that dismisses it.
 */
package com.galsario.remote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpDialogFragment extends DialogFragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE removes the fragment dialog's title, so only the inflated help layout
        // shows.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the builder's setView supplies the container.
        View layout = inflater.inflate(R.layout.account_alert_help, null);

        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setCancelable(true).create();

        // The OK button must exist in the layout or setOnClickListener throws
        // NullPointerException. The listener captures the created dialog so that a click can
        // dismiss it.
        Button okButton = (Button) layout.findViewById(R.id.help_alert_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
