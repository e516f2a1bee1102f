/*
 * Asks the user for a personal code in a dialog that only its two buttons can close, and reports
 * the outcome through an ActionCallback together with a builderId. onCreateDialog inflates the
 * layout, maps the Enter key to the OK button, and calls refreshHint, which reads "hintType", a
 * ServerBean and "builderId" from the arguments, decides whether the warning line shows, and
 * clears the field. OK hides the soft keyboard, passes the typed text and builderId to onAction,
 * and removes the fragment in a transaction. Cancel calls the one-argument onAction with builderId
 * and dismisses.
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
import android.widget.EditText;
import android.widget.TextView;

import com.galsario.remote.ActionCallback;
import com.galsario.remote.bean.ServerBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonalCodeDialog extends androidx.fragment.app.DialogFragment {

    private static final Logger LOG = LoggerFactory.getLogger("ST-View");
    private ActionCallback listener;
    private EditText codeInput;
    private TextView warningText;
    /**
     * Set only by refreshHint from the "builderId" argument. It stays 0 when there are no
     * arguments and is passed on every callback.
     */
    private long builderId;

    public void setListener(ActionCallback l) {
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOG.trace("");
        final View addPCView = getActivity()
                .getLayoutInflater()
                .inflate(com.galsario.enterprise.CACHATTO2.R.layout.password_psc_dialog, null);
        codeInput = (EditText) addPCView.findViewById(com.galsario.enterprise.CACHATTO2.R.id.personalcode_text);

        warningText = (TextView) addPCView.findViewById(com.galsario.enterprise.CACHATTO2.R.id.warning_msg);
        warningText.setVisibility(View.GONE);

        TextWatcher mTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        };
        codeInput.addTextChangedListener(mTextWatcher);
        // Returning false lets the key event continue to the field's normal handling after the OK
        // click is simulated. The cast matches the androidx builder used below.
        codeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        // Acting only on key-down makes one Enter press trigger a single OK click
                        // instead of one for down and one for up.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            ((androidx.appcompat.app.AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        }
                        break;
                }
                return false;
            }
        });
        codeInput.setTypeface(Typeface.SANS_SERIF);
        codeInput.setHintTextColor(Color.GRAY);

        // Must come after codeInput and warningText are assigned, because refreshHint writes to
        // both.
        refreshHint();

        final androidx.appcompat.app.AlertDialog.Builder ad = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), com.galsario.enterprise.CACHATTO2.R.style.alertDialogTheme);
        ad.setTitle(com.galsario.enterprise.CACHATTO2.R.string.input_psc_title)
                .setView(addPCView)
                .setPositiveButton(getString(com.galsario.enterprise.CACHATTO2.R.string.ok_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The keyboard is hidden while the dialog window still exists, since its
                        // window token is needed to do so.
                        InputMethodManager imm = (InputMethodManager) getDialog().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getDialog().getWindow().getDecorView().getWindowToken(), 0);

                        String pscodeText = codeInput.getText().toString();

                        if (listener != null) {
                            // The text is passed exactly as typed, so it may be empty.
                            listener.onAction(pscodeText, builderId);
                        }

                        // A failing removal, for example a commit after the activity saved its
                        // state, is logged instead of thrown, so the click does not crash the app.
                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(PersonalCodeDialog.this).commit();
                        } catch (Exception e) {
                            LOG.error("dismiss dialog exception:\n", e);
                        }
                    }

                })
                .setNegativeButton(getString(com.galsario.enterprise.CACHATTO2.R.string.cancel_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The overload without the code tells the callback that the user
                            // cancelled.
                            listener.onAction(builderId);
                        }
                        dismiss();
                    }
                });
        final Dialog dialog = ad.create();
        // Turns off back-press and outside-touch cancelling, so only OK or Cancel end the dialog.
        setCancelable(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                codeInput.requestFocus();
            }
        });
        return dialog;
    }

    /**
     * Also re-reads builderId and always clears the field. getInt yields 0 for a missing
     * "hintType", so without that key the warning is hidden. For example: hint type 1 with no
     * ServerBean shows the warning, hint type 1 with a bean whose mac personal code is null or
     * empty hides it, and hint type 2 hides it.
     */
    public void refreshHint() {
        LOG.trace("");

        final Bundle bundle = getArguments();
        int trigger = -1;
        ServerBean serverBean = null;
        if (bundle != null) {
            trigger = bundle.getInt("hintType");

            serverBean = (ServerBean) bundle.getSerializable(ServerBean.class.getSimpleName());
            builderId = bundle.getLong("builderId");
        }

        // Only hint type 1 may show the warning
        if (trigger == 1) {
            // Starts as true, so a missing ServerBean still shows the warning.
            boolean isPersonalCode = true;
            if (serverBean != null) {
                byte[] macPersonalCode = serverBean.getMacPersonalCode();
                if (macPersonalCode == null || macPersonalCode.length == 0) {
                    isPersonalCode = false;
                }
            }
            warningText.setVisibility((isPersonalCode) ? View.VISIBLE : View.GONE);
        } else {
            warningText.setVisibility(View.GONE);
        }

        codeInput.setText("");
    }
}
