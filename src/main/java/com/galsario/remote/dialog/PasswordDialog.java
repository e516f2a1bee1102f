/*
 * Shows a non-cancelable password prompt with an optional "save" check box, reporting the result
 * through an ActionCallback. onCreateDialog reads "hintType", "builderId" and "hideSecurityCode"
 * from the arguments to set the warning, the id that is echoed back and the visibility of the save
 * switch. OK passes the password, builderId and save state to the callback and removes the
 * fragment. Cancel passes only builderId and dismisses.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.ActionCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordDialog extends DialogFragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-View");

    private EditText passwordText = null;
    /**
     * Read from the arguments and passed back unchanged, so the caller can match the answer to its
     * request.
     */
    private long builderId = 0;
    private CheckedTextView saveSwitch = null;

    private ActionCallback callback = null;
    private TextView warningMsg = null;

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOG.trace("");
        final View view = getActivity().getLayoutInflater().inflate(R.layout.password_dialog, null);
        passwordText = (EditText) view.findViewById(R.id.pwd_edittext);
        warningMsg = (TextView) view.findViewById(R.id.warning_msg);
        warningMsg.setVisibility(View.GONE);
        saveSwitch = (CheckedTextView) view.findViewById(R.id.save_switch);
        passwordText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable text) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        passwordText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter (on key-down) clicks the positive button and returns whether a click
                // listener ran, which consumes the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AlertDialog alertDialog = (AlertDialog) getDialog();
                    return alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else {
                    return false;
                }
            }
        });
        passwordText.setTypeface(Typeface.SANS_SERIF);
        passwordText.setHintTextColor(Color.GRAY);
        // CheckedTextView does not toggle itself, so the click listener flips it.
        saveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = !saveSwitch.isChecked();
                saveSwitch.setChecked(isChecked);
            }
        });

        Bundle args = getArguments();
        // Without arguments, -1 applies; with arguments but no "hintType" key, getInt gives 0.
        // Both reach the default branch.
        int errorType = -1;
        if (args != null) {
            errorType = args.getInt("hintType");
            builderId = args.getLong("builderId");
        }

        passwordText.setText("");
        // Only hint type 2 shows the warning; every other value hides it.
        switch (errorType) {
            case 1:
                warningMsg.setVisibility(View.GONE);
                break;
            case 2:
                warningMsg.setVisibility(View.VISIBLE);
                break;
            default:
                warningMsg.setVisibility(View.GONE);
                break;
        }

        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.alertDialogTheme)
                .setTitle(R.string.connect_pwd_adv)
                .setView(view)
                .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        final InputMethodManager imm = (InputMethodManager) getDialog().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getDialog().getWindow().getDecorView().getWindowToken(), 0);
                        // When the switch is hidden by "hideSecurityCode", it stays unchecked from
                        // the setChecked(false) below, so false is reported.
                        if (callback != null)
                            callback.onAction(passwordText.getText().toString(), builderId, saveSwitch.isChecked());
                        try {
                            // Removed through a transaction; a failed commit, such as after the
                            // state is saved, is only logged.
                            getActivity().getSupportFragmentManager().beginTransaction().remove(PasswordDialog.this).commit();
                        } catch (Exception e) {
                            LOG.error("dismiss dialog exception:\n",
                                    e);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (callback != null)
                            callback.onAction(builderId);
                        dismiss();
                    }
                })
                .create();
        // Back and outside taps cannot close the dialog, so it closes only through OK or Cancel,
        // and each of them calls the callback.
        setCancelable(false);
        saveSwitch.setChecked(false);
        // The switch is hidden only when the key is present and true.
        if (args != null && args.containsKey("hideSecurityCode") && args.getBoolean("hideSecurityCode")) {
            saveSwitch.setVisibility(View.GONE);
        }
        // Focus is requested once the dialog is on screen, putting the cursor in the password
        // field.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                // request focus once the dialog is shown
                passwordText.requestFocus();
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
