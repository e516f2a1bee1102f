/*
 * Shows a full-screen login dialog that collects a user name, a password and an optional domain
 * for a remote server, and reports them back through an ActionCallback. The dialog is configured
 * by an OscLoginArgs object stored in the fragment arguments under "DATA". onCreateDialog inflates
 * the views and wires their listeners, then calls bindServer, which loads those arguments into the
 * args field, fills the fields and styles the dialog by server type and error type. The login and
 * cancel buttons call the callback only when both the callback and args are non-null. Whether the
 * domain section is shown is kept in shared preferences through DomainHintStore.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.ActionCallback;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.adapter.DomainAdapter;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OscLoginDialog extends DialogFragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-View");

    private EditText userText = null;
    private EditText passwordText = null;
    private CheckedTextView saveSwitch = null;
    private ImageView icon = null;
    private TextView descText = null;
    private TextView nameText = null;
    private Button loginButton = null;
    private Button cancelButton = null;
    private View panelContent = null;
    private View domainView = null;
    private EditText domainText = null;
    private CheckedTextView domainSwitch = null;
    /**
     * Created on the first tap on the domain drawable and reused afterwards, so its list content
     * is built only once.
     */
    private PopupWindow domainPopup = null;

    /**
     * Stays null until bindServer runs, and stays null when the fragment has no arguments; while
     * it is null, the login and cancel buttons do not call the callback.
     */
    private OscLoginArgs args = null;
    private ActionCallback callback = null;
    private TextView warningMsg = null;
    /**
     * Taken from the server in bindServer and captured by showDomainPopup the first time the popup
     * is built; null when there is no server.
     */
    private List<String> domainList;
    private DomainHintStore domainStore;

    /**
     * A plain field that is not kept in the arguments bundle, so the caller must set it on the
     * instance that is actually shown.
     */
    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Persists whether the user last chose to show the domain section, so a later dialog can open
     * with it shown.
     */
    private interface DomainHintStore {
        boolean isDomainShown();

        void setDomainShown(boolean shown);
    }

    /**
     * Keeps the flag in the SharedPreferences from AppPreferences under "SP_KEY_SHOWN_DOMAIN",
     * which reads as false until it is first written.
     */
    private class DomainHintPrefs implements DomainHintStore {
        private final AppPreferences prefs;

        public DomainHintPrefs(Context context) {
            prefs = new AppPreferences(context);
        }

        @Override
        public boolean isDomainShown() {
            return prefs.getSharedPreferences().getBoolean("SP_KEY_SHOWN_DOMAIN", false);
        }

        @Override
        public void setDomainShown(boolean shown) {
            // apply() writes asynchronously, so a flag set just before the process dies may not be
            // stored.
            prefs.getSharedPreferences().edit().putBoolean("SP_KEY_SHOWN_DOMAIN", shown).apply();
        }
    }

    /**
     * Returns null when there are no arguments, and also when the "DATA" key is missing.
     */
    private OscLoginArgs getArgs() {
        Bundle args = getArguments();
        if (args != null) {
            return (OscLoginArgs) args.getSerializable("DATA");
        } else {
            return null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOG.trace("");

        final View view = getActivity().getLayoutInflater().inflate(R.layout.password_osc_dialog, null);
        // Must exist before bindServer runs, because bindServer reads the stored flag.
        domainStore = new DomainHintPrefs(getContext());
        panelContent = view.findViewById(R.id.pannel_content);
        userText = (EditText) view.findViewById(R.id.user_text);
        passwordText = (EditText) view.findViewById(R.id.password_text);
        domainText = (EditText) view.findViewById(R.id.domain_text);
        domainView = view.findViewById(R.id.domain_view);
        // Starts hidden; bindServer decides the real visibility from the server's domain and the
        // stored flag.
        domainView.setVisibility(View.GONE);
        warningMsg = (TextView) view.findViewById(R.id.warning_msg);
        warningMsg.setVisibility(View.GONE);
        saveSwitch = (CheckedTextView) view.findViewById(R.id.save_switch);
        if (saveSwitch != null) {
            saveSwitch.setChecked(false);
            // CheckedTextView does not toggle itself on click, so this listener flips the checked
            // state by hand.
            saveSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = !saveSwitch.isChecked();
                    saveSwitch.setChecked(isChecked);
                }
            });
        }

        icon = (ImageView) view.findViewById(R.id.icon);
        descText = (TextView) view.findViewById(R.id.desc);
        nameText = (TextView) view.findViewById(R.id.name);
        loginButton = (Button) view.findViewById(R.id.login);
        cancelButton = (Button) view.findViewById(R.id.cancel);
        domainSwitch = (CheckedTextView) view.findViewById(R.id.domain_switch);
        domainSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the switch, shows or hides the domain row, and stores the choice. The
                // domain row then starts visible in later dialogs even for servers with no domain
                // (see bindServer).
                boolean shown = !domainSwitch.isChecked();
                domainSwitch.setChecked(shown);
                domainView.setVisibility(shown ? View.VISIBLE : View.GONE);
                domainStore.setDomainShown(shown);
            }
        });
        // One watcher serves the user and domain fields; the password field is not watched because
        // the login button depends only on the user text.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // password can be blank
                updateLoginButton();
            }
        };
        userText.addTextChangedListener(textWatcher);
        domainText.addTextChangedListener(textWatcher);
        passwordText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is handled on key-up. If the domain row is visible, focus moves to the
                // domain field first; otherwise the login is submitted when the user text is
                // non-empty, or focus goes back to the user field.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    if (domainView.isShown()) {
                        domainText.requestFocus();
                        return true;
                    }

                    if (!TextUtils.isEmpty(getUserText())) {
                        loginButton.performClick();
                    } else {
                        userText.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        domainText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    // Enter in the domain field submits the login if a user name is present, or
                    // returns focus to the user field.
                    if (!TextUtils.isEmpty(getUserText())) {
                        loginButton.performClick();
                    } else {
                        userText.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        domainText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // a tap on the right drawable opens the domain list
                    if (event.getX() > v.getMeasuredWidth() - v.getPaddingRight() - domainText.getCompoundDrawables()[2].getIntrinsicWidth()) {
                        showDomainPopup(domainList);
                        return true;
                    }
                }
                return false;
            }
        });
        passwordText.setTypeface(Typeface.SANS_SERIF);
        passwordText.setHintTextColor(Color.GRAY);

        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Fullscreen)
                .setView(view).create();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before the dialog is removed.
                final InputMethodManager imm = (InputMethodManager) getDialog().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getDialog().getWindow().getDecorView().getWindowToken(), 0);
                String user = getUserText();
                String password = getPassword();
                // The domain stays an empty string unless the domain switch is checked, even if
                // text was typed into the hidden field.
                String domain = "";
                if (domainSwitch.isChecked()) {
                    domain = domainText.getText().toString().trim();
                }
                if (callback != null && args != null) {
                    // save stays null when the save switch is hidden, which lets the callback tell
                    // an option that was not offered apart from one left unchecked.
                    Boolean save = null;
                    if (saveSwitch.getVisibility() == View.VISIBLE) {
                        save = saveSwitch.isChecked();
                    }
                    callback.onAction(user, password, domain, args.serverId, save);
                }
                try {
                    // The fragment is removed through a transaction; commit throws if the activity
                    // state is already saved, so the exception is logged and the dialog is left as
                    // it is.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(OscLoginDialog.this).commit();
                } catch (Exception e) {
                    LOG.error("dismiss dialog exception:\n",
                            e);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reports only the server id, then dismisses.
                if (callback != null && args != null)
                    callback.onAction(args.serverId);
                dismiss();
            }
        });

        // Sets the login button's enabled state once the dialog is shown, so an empty user name
        // leaves the button disabled from the start.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                // update login button status
                updateLoginButton();
            }
        });

        // Must run after every view is looked up and every listener is attached, because it fills
        // those views and sets the args field that the button listeners read at click time.
        bindServer(dialog);
        // OscLoginArgs defaults to not cancelable; without arguments the fragment keeps its own
        // default.
        if (args != null)
            setCancelable(args.cancelable);

        return dialog;
    }

    /**
     * Builds the popup on the first call from the given list, showing a "no content" view when the
     * list is null or empty. Later calls only toggle the existing popup.
     */
    private void showDomainPopup(List<String> list) {
        if (domainPopup == null) {
            Context context = getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View contentView = inflater.inflate(R.layout.osc_domain_layout, null, false);
            // The popup is not focusable, so focus and the keyboard stay on the domain field;
            // setOutsideTouchable lets a tap outside close it.
            domainPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            domainPopup.setOutsideTouchable(true);
            RecyclerView recyclerView = contentView.findViewById(R.id.recyclerview);
            TextView no_content = contentView.findViewById(R.id.no_content);
            if (list == null || list.size() == 0) {
                no_content.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                no_content.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                DomainAdapter adapter = new DomainAdapter(list, context, new DomainAdapter.OnDomainClickListener() {
                    @Override
                    public void onDomainClick(String item) {
                        // setText fires the shared watcher, so the login button state is updated
                        // after a pick.
                        domainText.setText(item);
                        domainPopup.dismiss();
                    }
                });
                recyclerView.setAdapter(adapter);
            }
        }
        // A second tap on the drawable closes an open popup; opening it matches its width to the
        // domain field.
        if (domainPopup.isShowing()) {
            domainPopup.dismiss();
        } else {
            domainPopup.setWidth(domainText.getWidth());
            domainPopup.showAsDropDown(domainText);
        }
    }

    /**
     * Reads the arguments into args and fills the form. A null server clears every field. Then
     * errorType adjusts the title, warning, focus and save switch, and saveHidden is applied last.
     */
    private void bindServer(Dialog dialog) {
        LOG.trace("");
        args = getArgs();
        ServerBean server = args != null ? args.server : null;
        // -1 falls into the default branch of the errorType switch below and hides the warning.
        int errorType = args != null ? args.errorType : -1;
        if (server != null) {
            domainList = server.getOsDomains();
            String domain = server.getMacOsDomain();
            // When the server has no saved domain but offers a list, the first entry is
            // preselected. For example, the list ["A","B"] with a saved domain of "" gives "A".
            if (domainList != null && domainList.size() > 0 && TextUtils.isEmpty(domain)) {
                domain = domainList.get(0);
            }
            userText.setText(server.getMacOsAcct());
            passwordText.setText(server.getMacOsPwd());
            nameText.setText(server.getMacName());
            // The domain row is shown if there is a domain to fill in, or if the user last turned
            // the row on.
            boolean domainShown = !TextUtils.isEmpty(domain) || domainStore.isDomainShown();
            domainSwitch.setChecked(domainShown);
            domainView.setVisibility(domainShown ? View.VISIBLE : View.GONE);
            domainText.setText(domain);

            // The type value picks the window background color, the icon and the login button
            // background, while each listed case sets the same title. Values not listed keep the
            // layout defaults.
            switch (server.macServerType) {
                case 0:
                case 1:
                case 6:
                    dialog.getWindow().setBackgroundDrawableResource(R.color.osc_ios_bac);
                    icon.setBackgroundResource(R.drawable.ic_device_ios);
                    descText.setText(R.string.input_osc_title);
                    loginButton.setBackgroundResource(R.drawable.mac_osc_login_bg);
                    break;
                case 4:
                    dialog.getWindow().setBackgroundDrawableResource(R.color.osc_linux_bac);
                    icon.setBackgroundResource(R.drawable.ic_device_linux);
                    descText.setText(R.string.input_osc_title);
                    loginButton.setBackgroundResource(R.drawable.linux_osc_login_bg);
                    break;
                case 3:
                    dialog.getWindow().setBackgroundDrawableResource(R.color.osc_ios_bac);
                    icon.setBackgroundResource(R.drawable.ic_device_apple);
                    descText.setText(R.string.input_osc_title);
                    loginButton.setBackgroundResource(R.drawable.mac_osc_login_bg);
                    break;
                case 2:
                    dialog.getWindow().setBackgroundDrawableResource(R.color.osc_android_bac);
                    icon.setBackgroundResource(R.drawable.ic_device_android);
                    descText.setText(R.string.input_osc_title);
                    loginButton.setBackgroundResource(R.drawable.android_osc_login_bg);
                    break;
                case 5:
                    dialog.getWindow().setBackgroundDrawableResource(R.color.osc_windows_bac);
                    icon.setBackgroundResource(R.drawable.ic_device_windows);
                    descText.setText(R.string.input_osc_title);
                    loginButton.setBackgroundResource(R.drawable.win_osc_login_bg);
                    break;
                default:
                    break;
            }
        } else {
            // Without a server, the form is reset to empty with the domain row hidden and the save
            // switch unchecked.
            userText.requestFocus();
            userText.setText("");
            passwordText.setText("");
            saveSwitch.setChecked(false);
            domainText.setText("");
            domainView.setVisibility(View.GONE);
            domainSwitch.setChecked(false);
        }
        // Cases 1 and 2 show the generic error, clear the password and focus it, and case 2 also
        // sets the admin title and hides the save switch. Case 3 sets the admin title with no
        // warning. Cases 4 and 5 show their own messages and focus the user field. Case 6 keeps
        // the password and focuses it.
        switch (errorType) {
            case 1:
                warningMsg.setVisibility(View.VISIBLE);
                warningMsg.setText(R.string.input_osc_error);
                passwordText.setText("");
                passwordText.requestFocus();
                break;
            case 2:
                descText.setText(R.string.input_osc_as_admin_title);
                warningMsg.setVisibility(View.VISIBLE);
                warningMsg.setText(R.string.input_osc_error);
                passwordText.setText("");
                passwordText.requestFocus();
                // With the switch hidden, a login click passes save as null.
                saveSwitch.setVisibility(View.GONE);
                break;
            case 3:
                descText.setText(R.string.input_osc_as_admin_title);
                warningMsg.setVisibility(View.GONE);
                saveSwitch.setVisibility(View.GONE);
                break;
            case 4:
                descText.setText(R.string.input_osc_as_admin_title);
                warningMsg.setVisibility(View.VISIBLE);
                warningMsg.setText(R.string.input_osc_error_elevate_admin);
                userText.requestFocus();
                saveSwitch.setVisibility(View.GONE);
                break;
            case 5:
                descText.setText(R.string.input_osc_as_admin_title);
                warningMsg.setVisibility(View.VISIBLE);
                warningMsg.setText(R.string.input_osc_error_elevate_displayname);
                userText.requestFocus();
                saveSwitch.setVisibility(View.GONE);
                break;
            case 6:
                descText.setText(R.string.input_osc_as_admin_title);
                warningMsg.setVisibility(View.VISIBLE);
                warningMsg.setText(R.string.input_osc_error_null_password);
                passwordText.requestFocus();
                break;
            default:
                warningMsg.setVisibility(View.GONE);
                break;
        }
        // Applied after the errorType switch so that it overrides any visibility set above, and
        // unchecks the switch as well.
        if (args != null && args.saveHidden) {
            saveSwitch.setVisibility(View.GONE);
            saveSwitch.setChecked(false);
        }
    }

    private void updateLoginButton() {
        String user = getUserText();
        String pwd = getPassword();
        try {

            // Only the trimmed user name decides; a blank password is allowed. Exceptions from the
            // button are swallowed.
            boolean enable = !TextUtils.isEmpty(user);
            loginButton.setEnabled(enable);
        } catch (Exception e) {
            // do nothing
        }
    }

    private String getUserText() {
        // Trimmed, so a user name of only spaces counts as empty and keeps the login button
        // disabled.
        return userText.getText().toString().trim();
    }

    private String getPassword() {
        // Not trimmed, so leading and trailing spaces in a password are kept.
        return passwordText.getText().toString();
    }

    /**
     * A fluent setter chain whose build() wraps the object in a new dialog's arguments. It is
     * serialized with that bundle, so a stored ServerBean has to be serializable too.
     */
    public static class OscLoginArgs implements Serializable {
        private boolean cancelable = false;
        private boolean showSave = false;
        private ServerBean server = null; // null shows an empty dialog
        /**
         * Sent back through the callback on login and cancel, independently of the server field.
         */
        private long serverId = 0l;
        private int errorType = -1;
        private boolean saveHidden;

        public OscLoginArgs setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public OscLoginArgs setShowSave(boolean showSave) {
            this.showSave = showSave;
            return this;
        }

        public OscLoginArgs setServer(ServerBean server) {
            this.server = server;
            return this;
        }

        public OscLoginArgs setServerId(long serverId) {
            this.serverId = serverId;
            return this;
        }

        public OscLoginArgs setErrorType(int errorType) {
            this.errorType = errorType;
            return this;
        }

        public OscLoginArgs setSaveHidden(boolean hidden) {
            this.saveHidden = hidden;
            return this;
        }

        /**
         * Stores this object under "DATA", the key that getArgs reads.
         */
        public OscLoginDialog build() {
            OscLoginDialog dialog = new OscLoginDialog();
            Bundle args = new Bundle();
            args.putSerializable("DATA", this);
            dialog.setArguments(args);
            return dialog;
        }
    }
}
