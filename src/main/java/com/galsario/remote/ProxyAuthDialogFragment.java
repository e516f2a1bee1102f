/*
 * Dialog that asks for proxy credentials and, on OK, stores them and passes them to the
 * connection, config and tracking components. onCreateDialog builds an AlertDialog from the
 * proxy_dialog layout, with this fragment handling both buttons. onStart finds the two fields,
 * wires their Enter keys and appends the default proxy host and port to the title. onClick saves
 * on the positive button and then calls the optional clickListener; the negative button only
 * dismisses.
 */
package com.galsario.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Proxy;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.tracking.ConfigUpdater;
import com.galsario.remote.crypto.CryptoHelper;
import com.galsario.remote.login2.FulongContext;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.session.TrackingHub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyAuthDialogFragment extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("ST-View");

    private DialogInterface.OnClickListener clickListener;
    private EditText nameEditText;
    private EditText passwordEditText;

    public ProxyAuthDialogFragment() {
    }

    /**
     * Called only for the positive button, and only after the credentials are saved.
     */
    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOGGER.trace("");

        View view = getActivity().getLayoutInflater().inflate(R.layout.proxy_dialog, null);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.proxy_auth_title)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok_button), this)
                .setNegativeButton(getString(R.string.cancel_button), this)
                .create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LOGGER.trace("");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nameEditText = null;
        passwordEditText = null;
    }

    @Override
    public void onStart() {
        LOGGER.trace("");
        super.onStart();
        // The fields are looked up here from the built dialog and cleared again in onDestroyView(), so they
        // are only usable between those two calls.
        nameEditText = (EditText) getDialog().findViewById(R.id.name_edittext);
        passwordEditText = (EditText) getDialog().findViewById(R.id.pwd_edittext);
        // Enter in the name field moves focus to the password field on key-up; key-down is left
        // unhandled.
        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        KeyEvent.ACTION_UP == event.getAction()) {
                    passwordEditText.requestFocus();
                    return true;
                }
                return false;
            }
        });
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter in the password field acts as pressing OK, reaching onClick with
                // BUTTON_POSITIVE through the dialog's button.
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {

                    return ((AlertDialog) ProxyAuthDialogFragment.this.getDialog())
                            .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }

                return false;
            }
        });
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        String title = getString(R.string.proxy_auth_title);
        // Host and port are shown only when a default proxy host is set, as the title, a newline,
        // then "host : port".
        if (!TextUtils.isEmpty(host)) {
            title += "\n" + host + " : " + port;
        }
        getDialog().setTitle(title);
        // The fields are emptied on every start, so credentials typed earlier are not shown again
        // when the dialog comes back.
        nameEditText.setText("");
        passwordEditText.setText("");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LOGGER.trace("");
        // If getActivity() returns null, nothing is saved and the listener is not called.
        if (getActivity() == null) {
            LOGGER.error("NPE Activity");
            return;
        }
        if (which == AlertDialog.BUTTON_POSITIVE) {
            does_positive_click();
            if (clickListener != null) {
                clickListener.onClick(dialog, which);
            }
        } else {
            dismiss();
        }
    }

    private void does_positive_click() {
        // Only the encrypted password is stored in preferences; the plain user name and password
        // go to FulongContext, ConfigUpdater and the tracking manager. If encryption throws, null
        // is stored as the encrypted password and the plain values are still passed on.
        AppPreferences prefs = new AppPreferences(getActivity());
        String usr = nameEditText.getText().toString();
        String pwd = passwordEditText.getText().toString();
        String enc_pwd = null;
        try {
            enc_pwd = CryptoHelper.getInstance(getActivity().getApplicationContext()).encrypt(pwd);
        } catch (Exception e) {
            LOGGER.warn("Encrypt proxy failed, error:\n", e);
        }
        prefs.setProxyUserName(usr);
        prefs.setEncryptedProxyPassword(enc_pwd);

        FulongContext.getInstance(null).setProxyCredentials(usr, pwd);

        ConfigUpdater.getInstance().setProxy(true, usr, pwd);

        TrackingHub.CasTrackingManager.getInstance().setProxy(true, usr, pwd);
    }
}
