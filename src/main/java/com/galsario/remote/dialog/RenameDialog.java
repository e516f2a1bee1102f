/*
 * Lets the user edit a computer name in a non-cancelable dialog prefilled from the "name"
 * argument. Two input filters check every edit. One caps the text at 64 chars without splitting a
 * surrogate pair, and the other rejects any insertion that contains a blocked punctuation
 * character. Both switch the hint text between its normal and warning colors. Once the dialog is
 * shown, OK is enabled only while the trimmed text is non-empty, and its click goes to the
 * listener set beforehand, which can read getName.
 */
package com.galsario.remote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenameDialog extends androidx.fragment.app.DialogFragment {
    private DialogInterface.OnClickListener positiveListener;
    private EditText nameInput ;
    private TextView hintText;
    private View contentView;
    private String originalName;

    /**
     * Must be called before onCreateDialog, which hands the listener to the OK button once.
     */
    public void setOnConfirmListener(DialogInterface.OnClickListener l) {
        positiveListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog alertDlg;

        // Inflate the layout used as the dialog content
        contentView = getActivity().getLayoutInflater().inflate(com.galsario.enterprise.CACHATTO2.R.layout.rename_computer_name, null);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            originalName = bundle.getString("name");
        }

        alertDlg = new AlertDialog.Builder(getActivity(),com.galsario.enterprise.CACHATTO2.R.style.alertDialogTheme)
                .setTitle(getString(com.galsario.enterprise.CACHATTO2.R.string.edit_computer_name))
                .setView(contentView)
                .setCancelable(false)
                .setPositiveButton(getString(com.galsario.enterprise.CACHATTO2.R.string.alert_dialog_ok),
                        positiveListener)
                .setNegativeButton(getString(com.galsario.enterprise.CACHATTO2.R.string.alert_dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

        // The enable logic runs when the dialog is shown, because that is when the buttons can be
        // fetched. The watcher is only added here, after setName has already filled the field, so
        // the starting state is set by hand just below.
        alertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                nameInput.requestFocus();
                Button okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setEnabled(!nameInput.getText().toString().trim().isEmpty());

                nameInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String text = s.toString().trim();
                        Button positiveButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
                        // Guards against the dialog having no positive button, in which case there
                        // is nothing to toggle.
                        if (positiveButton == null) {
                            return;
                        }

                        if (text.isEmpty()){
                            positiveButton.setEnabled(false);
                        } else {
                            positiveButton.setEnabled(true);
                        }
                    }
                });
            }
        });


        nameInput = (EditText) contentView.findViewById(com.galsario.enterprise.CACHATTO2.R.id.rename_edittext);
        hintText = (TextView) contentView.findViewById(com.galsario.enterprise.CACHATTO2.R.id.input_hint);

        // The filters are set before setName, so the prefilled name also passes through both
        // checks and can be cut to 64 chars.
        nameInput.setFilters(new InputFilter[]{lengthFilter, invalidCharFilter});

        setName(originalName);

        return alertDlg;
    }
    /**
     * Returning null keeps the inserted text, "" drops it, and a subsequence keeps part of it. For
     * example, with 60 chars already present and 10 being inserted without replacing any, keep is
     * 4, so only the first 4 are inserted. If the 4th char is a high surrogate, only 3 are
     * inserted.
     */
    InputFilter lengthFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Resets the hint to its normal color on every call. Only the paths that reject the
            // whole insertion set it back to the warning color.
            hintText.setTextColor(getResources().getColor(com.galsario.enterprise.CACHATTO2.R.color.server_detail_value_text_color));
            // The room left is 64 minus the length that remains after the replaced range
            // dstart..dend is removed.
            int keep = 64 - (dest.length() - (dend - dstart));

            if (keep <= 0) {
                hintText.setTextColor(getResources().getColor(com.galsario.enterprise.CACHATTO2.R.color.dialog_warn_text));
                return "";
            } else if (keep >= end - start) {
                return null;
            } else {
                int i = start + keep;
                // The last char that would be kept. If it opens a surrogate pair, keeping it would
                // leave half a character.
                char c = source.charAt(i - 1);
                if (Character.isHighSurrogate(c)) {
                    --i;
                    // If dropping the surrogate leaves nothing to insert, the whole insertion is
                    // rejected with a warning.
                    if (i == start) {
                        hintText.setTextColor(getResources().getColor(com.galsario.enterprise.CACHATTO2.R.color.dialog_warn_text));
                        return "";
                    }
                }
                return source.subSequence(start, i);
            }
        }
    };

    /**
     * Checks the whole source text, and any blocked char drops the entire insertion. For example,
     * pasting "a:b" inserts nothing and turns the hint to the warning color.
     */
    InputFilter invalidCharFilter = new InputFilter() {
        // A character class matching any one of < > , ; : " * + = | ?.
        final String BLOCK_CHARS = "[<>,;:\"*+=|?]";
        final Pattern BLOCK_CHAR_PATTERN = Pattern.compile(BLOCK_CHARS);
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            boolean containBlockChar = false;
            String textToCheck = source.toString();

            Matcher blockCharMatcher = BLOCK_CHAR_PATTERN.matcher(textToCheck);
            containBlockChar = blockCharMatcher.find();

            if (containBlockChar) {
                hintText.setTextColor(getResources().getColor(com.galsario.enterprise.CACHATTO2.R.color.dialog_warn_text));
                return "";
            }
            // Only a non-empty insertion restores the normal color here, so a plain deletion
            // leaves the color as it was.
            if (start < end) {
                hintText.setTextColor(getResources().getColor(com.galsario.enterprise.CACHATTO2.R.color.server_detail_value_text_color));
            }
            return null;
        }
    };


    /**
     * Needs onCreateDialog to have run first. Null or empty input leaves the field unchanged.
     */
    public void setName(String name) {
        if (!TextUtils.isEmpty(name)) {
            nameInput.setText(name);
        }
    }

    /**
     * Returns the untrimmed text. The OK button is enabled based on the trimmed text, so the
     * result can still carry surrounding spaces.
     */
    public String getName() {
        return nameInput.getText().toString();
    }
}
