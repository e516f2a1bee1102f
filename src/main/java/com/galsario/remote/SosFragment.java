/*
 * Lets a logged-in user type a session code and start a desktop support session. When
 * AnalyticsTracker reports SOS as unavailable, it shows a no-subscription screen with a learn-more
 * link instead. The view is a FrameLayout wrapper, and rebuildLayout swaps its only child whenever
 * the mode flips or the configuration changes. The admin flag, credential option and last code are
 * kept in per-account UserPrefs. A code that arrives while the fragment is not resumed is parked
 * in its arguments for later, and while hidden the fragment observes AnalyticsTracker and runs a
 * timer that asks it to refresh teams.
 */
package com.galsario.remote;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.bean.Resolutions;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.binding.SosFragmentBinding;
import com.galsario.remote.binding.SosNoSubscriptionBinding;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.selection.InputValidator;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.session.builder.Session;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Display UI for customer starting the SOS session
 * guided by a SOS supporter
 */
public class SosFragment extends Fragment {
    private final Logger log = LoggerFactory.getLogger("ST-SOS");

    /**
     * Binding for the SOS code-entry layout. setupSosLayout and updateConnectButton dereference
     * it, and they are only reached while that layout is shown.
     */
    private SosFragmentBinding sosBinding;
    /**
     * Binding for the no-subscription layout; setupGatewayLayout returns early while it is null.
     */
    private SosNoSubscriptionBinding gatewayBinding;

    /**
     * True selects the SOS code-entry layout and false the no-subscription one. It stays false
     * until onActivityCreated reads isSosAvailable, so a new instance's first onCreateView
     * inflates the no-subscription layout.
     */
    private boolean gatewayMode;
    /**
     * Wrapper returned as the fragment's view; rebuildLayout clears it and adds the newly inflated
     * layout as its only child.
     */
    private FrameLayout container;

    /**
     * Set by the code validator each time validity flips; it gates both the join button and the
     * Enter key.
     */
    private boolean codeValid = false;
    /**
     * Stays null until onActivityCreated finds a logged-in account, and every preference accessor
     * near the end of the class dereferences it.
     */
    private UserPrefs prefs = null;

    /**
     * Host activity cast to SessionLauncher in onAttach; it stays null when the host does not
     * implement that interface.
     */
    private ServerListFragment.SessionLauncher connectCallback;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        log.trace("");

        setHasOptionsMenu(true);

        RemoteApp app = (RemoteApp) getActivity().getApplication();
        LoginController2 loginController = app.getSettings();
        // When login is needed or there is no account, the app logs out and restarts and this
        // activity finishes, leaving both prefs and the mode unset.
        if (loginController.isLoginNeeded() || loginController.getAccount() == null) {
            ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(false, true, false);
            getActivity().finish();
        } else {
            prefs = new UserPrefs(getContext(), loginController.getAccount());
            setGatewayMode(AnalyticsTracker.getInstance().isSosAvailable());
            // The layout was inflated before the mode was known; show the SOS layout now.
            if (getGatewayMode()) {
                rebuildLayout();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the host or by other fragments, so only the entries
        // from sos_frag_menu remain.
        menu.clear();
        inflater.inflate(R.menu.sos_frag_menu, menu);
    }

    /**
     * Callback function when this fragment is first attached
     * to its host activity
     * @param activity The host activity for this fragment
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        log.trace("");
        if (activity instanceof ServerListFragment.SessionLauncher) {
            connectCallback = (ServerListFragment.SessionLauncher) activity;
        }
    }

    /**
     * Callback function when this fragment is detached from
     * its host activity
     */
    @Override
    public void onDetach() {
        super.onDetach();

        log.trace("");
    }

    /**
     * Callback function when this fragment is faded in onscreen
     */
    @Override
    public void onStart() {
        super.onStart();

        log.trace("");

        // Only a hidden fragment starts observing AnalyticsTracker here; a shown one starts only
        // when setUserVisibleHint reports it invisible.
        if (isHidden()) {
            startSessionObserving();
        }
    }

    /**
     * Callback function when this fragment's user interface is active
     * and ready for use
     */
    @Override
    public void onResume() {
        super.onResume();

        log.trace("");

        // A resumed fragment stops observing and cancels the refresh timer. In SOS mode it then
        // retries any code that connectWithSessionCode parked in the arguments.
        stopSessionObserving();

        if (getGatewayMode()) {
            consumeSessionCodeArgument();
        }
    }

    /**
     * Callback function when this fragment is interrupted intermittently
     */
    @Override
    public void onPause() {
        super.onPause();

        log.trace("");
    }

    /**
     * Callback function when this fragment is faded out of the screen
     */
    @Override
    public void onStop() {
        super.onStop();

        log.trace("");

        // Stopping detaches the observer and cancels the pending refresh, whichever callback
        // started them.
        stopSessionObserving();
    }

    /**
     * Callback function that indicates the user interface of
     * this fragment has been released
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        log.trace("");
    }

    /**
     * Callback function when this fragment is builds its user
     * interface, the root view of this fragment should be returned
     * @param inflater The layout inflater associated with this fragment
     * @param container The container that accommodates this fragment's UI
     * @param savedInstanceState A bundle object containing a small bundled of data saved from
     *                           previous lifecycle of this fragment
     * @return The top-level view of this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.trace("");

        View rootView;

        // A fresh wrapper is made for each view creation. The inflated layout is attached to this
        // wrapper, and the framework container is used only for layout parameters.
        this.container = new FrameLayout(getContext());

        if (getGatewayMode()) {
            sosBinding = SosFragmentBinding.inflate(inflater, container, false);
            rootView = sosBinding.getRootLayout();
        } else {
            gatewayBinding = SosNoSubscriptionBinding.inflate(inflater, container, false);
            rootView = gatewayBinding.getRootView();
        }
        this.container.addView(rootView);

        return this.container;
    }

    /**
     * Callback when view has been inflated so we may perform view
     * related logic
     * @param view root view of this fragment
     * @param savedInstanceState states saved from previous lifecycle of this fragment
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The mode flag picked which binding was inflated above, so the matching setup runs; the
        // SOS branch also tries a parked code.
        if (getGatewayMode()) {
            setupSosLayout(view);
            consumeSessionCodeArgument();
        } else {
            setupGatewayLayout(view);
        }
    }

    /**
     * Check if session-code is passed in through fragment arguments
     * if so, perform SOS connect
     */
    private void consumeSessionCodeArgument() {
        log.trace("");

        // Reads ARG_SESSION_CODE from the current arguments, passes it to connectWithSessionCode,
        // then deletes the key from that same Bundle.
        Bundle bundle = getArguments();
        if (null == bundle) {
            return;
        }
        if (bundle.containsKey("ARG_SESSION_CODE")) {
            String code = bundle.getString("ARG_SESSION_CODE");
            connectWithSessionCode(code);
            // If the fragment is not resumed, connectWithSessionCode has already replaced the
            // arguments with a new Bundle holding the code. This removal then clears only the old
            // Bundle, and the code waits for onResume. After a direct connect, the removal stops a
            // later onResume from connecting again.
            bundle.remove("ARG_SESSION_CODE");
        }
    }

    /**
     * Binds the SOS controls to the stored preferences and wires their listeners. It needs the
     * current sosBinding and a non-null prefs, and it finds sos_help_link by searching the given
     * view.
     */
    public void setupSosLayout(View view) {
        sosBinding.adminCheckbox.setChecked(getConnectAsAdmin());
        // The two credential radios can be used only while connect-as-admin is checked;
        // onCredentialToggled keeps them in step afterwards.
        sosBinding.userCredentialRadio.setEnabled(getConnectAsAdmin());
        sosBinding.technicianCredentialRadio.setEnabled(getConnectAsAdmin());
        sosBinding.adminCheckbox.setOnCheckedChangeListener((accessBox, checked) -> onCredentialToggled(accessBox, checked));

        // With no stored option the default is the technician option, so the technician radio
        // starts checked.
        if ("enter_credential_by_technician".equals(getConnectOption())) {
            sosBinding.technicianCredentialRadio.setChecked(true);
        } else {
            sosBinding.userCredentialRadio.setChecked(true);
        }
        sosBinding.connectOption.setOnCheckedChangeListener((accessBox, checked) -> onCredentialOptionChanged(accessBox, checked));

        TextView helpLink = (TextView) view.findViewById(R.id.sos_help_link);
        AccountItem account = ((RemoteApp) getActivity().getApplication()).getAccountInfo();
        // Both format resources take the account's server URL. Their results fill the two
        // placeholders of the sos_help_link HTML, and LinkMovementMethod makes its anchors
        // tappable.
        String helpUrl = String.format(Locale.US, getString(R.string.sos_gateway_help_website), account.serverUrl);
        String inviteLink = String.format(Locale.US, getString(R.string.sos_gateway_help_website_alias), account.serverUrl);
        helpLink.setText(Html.fromHtml(String.format(Locale.US, getString(R.string.sos_help_link), helpUrl, inviteLink)));
        helpLink.setMovementMethod(LinkMovementMethod.getInstance());

        // setup input buttons
        sosBinding.closeButton.setOnClickListener(view1 -> clearCodeField(view1));

        // Selecting everything on focus lets a new code replace the restored one in a single step.
        sosBinding.codeText.setSelectAllOnFocus(true);
        sosBinding.codeText.setOnFocusChangeListener((v, hasFocus) -> onCodeFocusChanged(v, hasFocus));
        // setup input validations
        new InputValidator<String>(sosBinding.codeText) {
            // The field counts as valid when its trimmed text is non-empty. Each validity change
            // is stored in codeValid and refreshes the join and clear buttons.
            @Override
            protected boolean validate(String v) {
                return v.trim().length() > 0;
            }

            @Override
            protected void onValidChanged(boolean isValid) {
                codeValid = isValid;
                updateConnectButton();
                updateClearButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches itself so that the replace below does not re-enter
                // afterTextChanged, and it reattaches at the end.
                sosBinding.codeText.removeTextChangedListener(this);

                try {
                    // Assuming the format in xxx xxx xxx xxx
                    if (!isFormatted(s, 15, 4, ' ')) {
                        // Text that is not already at most 15 characters of digits, with a space
                        // at every fourth position, is rebuilt from its first 12 digits in groups
                        // of three. For example, "1234" becomes "123 4" and "12 3" becomes "123",
                        // while "123 456" is left as it is.
                        String aftermath = formatSeparators(extractDigits(s, 12), 3, ' ');
                        s.replace(0, s.length(), aftermath);
                    }
                } catch (NumberFormatException nfe) {
                    // Any exception leaves the text as typed; it is only printed.
                    nfe.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The base handling runs after the reformatting, so it sees the final text.
                super.afterTextChanged(s);
                sosBinding.codeText.addTextChangedListener(this);
            }

            // Fails when the text is longer than len. Otherwise it needs the separator wherever i
            // + 1 is a multiple of digitPerGroup and a digit everywhere else, so an empty string
            // counts as formatted.
            private boolean isFormatted(Editable str, int len, int digitPerGroup, char separator) {
                boolean isFormatted = str.length() <= len;
                for (int i = 0; i < str.length(); i++) {
                    if (i > 0 && (i + 1) % digitPerGroup == 0) {
                        isFormatted &= separator == str.charAt(i);
                    } else {
                        isFormatted &= Character.isDigit(str.charAt(i));
                    }
                }
                return isFormatted;
            }

            // Appends each non-zero slot, plus a separator after every digitPerGroup-th slot
            // except the array's last slot. Zero slots are the unused tail left by extractDigits.
            private String formatSeparators(char[] chars, int digitPerGroup, char separator) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] != '\0') {
                        builder.append(chars[i]);

                        if ((i > 0) && (i < (chars.length - 1)) && (i + 1) % digitPerGroup == 0) {
                            builder.append(separator);
                        }
                    }
                }
                return builder.toString();
            }

            // Copies digits in order into a fixed array of maxDigits slots, skipping all other
            // characters. Digits beyond maxDigits are dropped and unfilled slots stay '\0'.
            private char[] extractDigits(Editable str, int maxDigits) {
                char[] output = new char[maxDigits];
                for (int i = 0, j = 0; i < str.length() && j < output.length; i++) {
                    char c = str.charAt(i);
                    if (Character.isDigit(c)) {
                        output[j++] = c;
                    }
                }
                return output;
            }
        };

        // Restores the last code stored by saveMeetingCode, or leaves the field empty when none
        // was saved.
        sosBinding.codeText.setText(getSavedMeetingCode());
        sosBinding.codeText.setOnKeyListener((view1, i, keyEvent) -> onCodeKeyPressed(view1, i, keyEvent));

        // setup action callbacks
        sosBinding.joinButton.setOnClickListener(view12 -> onConnectClicked(view12));
        // Sets the button's starting state from codeValid and the SOS level before any typing
        // happens.
        updateConnectButton();

        // A tap anywhere on the help text opens the share chooser, alongside the links inside that
        // text.
        helpLink.setOnClickListener(view13 -> onInviteClicked(view13));
    }

    /**
     * Stores the admin choice and enables the credential radios only while it is checked.
     */
    private void onCredentialToggled(CompoundButton accessBox, boolean checked) {
        sosBinding.adminCheckbox.setChecked(checked);
        setConnectAsAdmin(checked);

        sosBinding.userCredentialRadio.setEnabled(checked);
        sosBinding.technicianCredentialRadio.setEnabled(checked);
    }

    /**
     * Maps the checked radio to the stored option string, and any other ID leaves the stored
     * option unchanged. The technician value is what connectWithSessionCode turns into
     * setEnterCredentialByClient(true).
     */
    private void onCredentialOptionChanged(RadioGroup accessBox, int checkedId) {
        switch (checkedId) {
            case R.id.sos_rb_credential_by_user:
                setConnectOption("enter_credential_by_remote");
                break;
            case R.id.sos_rb_credential_by_technician:
                setConnectOption("enter_credential_by_technician");
                break;
            default:
                break;
        }
    }

    private void clearCodeField(View view) {
        sosBinding.codeText.setText("");
    }

    /**
     * Focus changes only affect the clear button, which is shown while the field is both focused
     * and non-empty.
     */
    private void onCodeFocusChanged(View view, boolean hasFocus) {
        updateClearButton();
    }

    /**
     * Only Enter's key-up is handled: it clicks join when the code is valid and is consumed either
     * way. Enter's key-down and all other keys pass through.
     */
    private boolean onCodeKeyPressed(View view, int keyCode, KeyEvent keyEvent) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (KeyEvent.ACTION_UP == keyEvent.getAction())) {
            if (codeValid) {
                sosBinding.joinButton.performClick();
            }
            return true;
        } else {
            return false;
        }
    }

    private void onConnectClicked(View view) {
        connectWithSessionCode(sosBinding.codeText.getText().toString());
    }

    private void onInviteClicked(View button) {
        shareInvite();
    }

    /**
     * Establish a session with the specified session code, or keep
     * the code in the arguments until this fragment is resumed
     * @param rawSessionCode The session-code obtained from input UI
     */
    public void connectWithSessionCode(String rawSessionCode) {
        log.trace("");

        // A null or empty code does nothing, not even parking.
        if (TextUtils.isEmpty(rawSessionCode)) {
            return;
        }

        // When not resumed, the raw code replaces all fragment arguments. It is picked up by
        // consumeSessionCodeArgument, which runs from onViewCreated and onResume in SOS mode.
        if (isResumed()) {
            // Any exception from building the request or launching it is logged, and the launch is
            // dropped.
            try {
                // Remove all the spaces and trim
                String sessionCode = rawSessionCode.replace(" ", "").trim();
                // Spaces are stripped, so "123 456 789 012" becomes "123456789012". This stripped
                // form is what goes into the field, the shared token and the saved preference.
                sosBinding.codeText.setText(sessionCode);

                //build session config
                SessionConfig config = new SessionConfig.SessionConfigBuilder()
                        .setSessionType(Session.SESSION_TYPE.DESKTOP)
                        .setConnectAsAdmin(getConnectAsAdmin())
                        .setEnterCredentialByClient("enter_credential_by_technician".equals(getConnectOption()))
                        .build();

                ServerBean bean = new ServerBean();
                bean.setMacWorkType(2);
                bean.setCategory(8);

                // The session code travels as the bean's shared token. A failure while setting it
                // is logged, and the launch still goes ahead.
                try {
                    bean.setSharedToken(sessionCode);
                } catch (Exception e) {
                    log.error("doConnectSos exception:\n", e);
                }
                // The bean gets the default resolution, and a non-null resolution key is also
                // copied onto the list item.
                bean.setResolution(ServerBean.defaultResolution);
                ((RemoteApp) getActivity().getApplication()).getAccountInfo();

                ServerListItem serverListItem = new ServerListItem(bean);

                if (bean.getResolutionKey() != null) {
                    serverListItem.setResolution(Resolutions.Resolution.fromKey(bean.getResolutionKey()));
                }
                //save sessionCode for reuse
                saveMeetingCode(sessionCode);

                // The host activity performs the actual launch from the item and the config.
                connectCallback.onSessionRequested(serverListItem, config);
            } catch (Exception e) {
                log.error("doConnectSos exception:\n", e);
            }
        } else {
            // The raw, unstripped code is parked, so stripping happens when it is finally
            // consumed.
            Bundle bundle = new Bundle();
            bundle.putString("ARG_SESSION_CODE", rawSessionCode);
            setArguments(bundle);
            log.info("Pending the SOS auto-connect action in arguments");
        }
    }

    private void setGatewayMode(boolean gatewayMode) {
        this.gatewayMode = gatewayMode;
    }

    private boolean getGatewayMode() {
        return gatewayMode;
    }

    /**
     * Returns early until the no-subscription binding exists, then sets the invalid text and wires
     * the learn-more button.
     */
    public void setupGatewayLayout(View view) {
        if (gatewayBinding == null) {
            return;
        }

        gatewayBinding.subscriptionInvalidText.setText(R.string.sos_gateway_invalid);

        // Setup UI view button actions
        gatewayBinding.learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                getString(R.string.sos_learn_link);
                // Opens the learn-more URL with ACTION_VIEW. NO_HISTORY keeps the opened activity
                // out of the back stack, and a missing handler is only printed.
                String learnUrl = getString(R.string.sos_gateway_learn_link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(learnUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuild UI layout according to different subscription mode
     */
    private void rebuildLayout() {
        // Drops the current child and inflates the layout for the current mode without a parent,
        // then reruns its setup against the wrapper. It needs the container from onCreateView. The
        // SOS branch reloads the saved code, so text typed but never saved is lost.
        container.removeAllViews();
        View rootView;

        if (getGatewayMode()) {
            sosBinding = SosFragmentBinding.inflate(getLayoutInflater(), null, false);
            rootView = sosBinding.getRootLayout();
            container.addView(rootView);
            setupSosLayout(container);
        } else {
            gatewayBinding = SosNoSubscriptionBinding.inflate(getLayoutInflater(), null, false);
            rootView = gatewayBinding.getRootView();
            container.addView(rootView);
            setupGatewayLayout(container);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding inflates against the new configuration's resources, such as a layout made for
        // one orientation.
        rebuildLayout();
    }

    /**
     * Internal utility function to update user interface of the SOS
     * connect button
     */
    private void updateConnectButton() {
        AnalyticsTracker.getInstance().getTeam("support_team");
        // Level 0 disables the field and the join button and puts sos_invalid in the banner
        // without changing its visibility. Any other level enables the field, enables join only
        // for a valid code, and shows the banner only for non-commercial use.
        int trialStatus = AnalyticsTracker.getInstance().getSosLevel();
        boolean isNonCommercial = AnalyticsTracker.getInstance().isNonCommercial();

        if (trialStatus == 0) {
            sosBinding.joinButton.setEnabled(false);
            sosBinding.codeText.setEnabled(false);
            sosBinding.bottomBanner.setText(R.string.sos_invalid);

            // setBackground exists from API 16 onwards, so older devices keep the default
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                sosBinding.joinButton.setBackground(new ColorDrawable(getResources().getColor(R.color.login_button_disable_background_color)));
            }
        } else {
            sosBinding.codeText.setEnabled(true);

            if (codeValid) {
                sosBinding.joinButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sosBinding.joinButton.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                }
            } else {
                sosBinding.joinButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sosBinding.joinButton.setBackground(new ColorDrawable(getResources().getColor(R.color.login_button_disable_background_color)));
                }
            }

            if (isNonCommercial) {
                sosBinding.bottomBanner.setText(R.string.sos_non_commercial);
                sosBinding.bottomBanner.setVisibility(View.VISIBLE);
            } else {
                sosBinding.bottomBanner.setVisibility(View.GONE);
            }
        }
    }

    private void updateClearButton() {
        boolean show = !TextUtils.isEmpty(sosBinding.codeText.getText()) && sosBinding.codeText.hasFocus();
        sosBinding.closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        log.trace("");

        // Becoming visible stops observing and cancels the refresh timer, and becoming invisible
        // starts both.
        if (isVisibleToUser) {
            stopSessionObserving();
        } else {
            startSessionObserving();
        }
    }

    /**
     * The meeting code, admin flag and connect option live under fixed keys in the account's
     * UserPrefs. apply writes them asynchronously.
     */
    private String getSavedMeetingCode() {
        return prefs.getPrefs().getString("SP_KEY_MEETING_CODE", "");
    }

    private void saveMeetingCode(String sessionCode) {
        SharedPreferences.Editor editor = prefs.getPrefs().edit();
        editor.putString("SP_KEY_MEETING_CODE", sessionCode).apply();
    }

    private boolean getConnectAsAdmin() {
        return prefs.getPrefs().getBoolean("SP_KEY_CONNECT_AS_ADMIN", false);
    }

    private void setConnectAsAdmin(boolean connectAsAdmin) {
        prefs.getPrefs().edit().putBoolean("SP_KEY_CONNECT_AS_ADMIN", connectAsAdmin).apply();
    }

    private void setConnectOption(String option) {
        prefs.getPrefs().edit().putString("SP_KEY_CONNECT_OPTION", option).apply();
    }

    private String getConnectOption() {
        return prefs.getPrefs().getString("SP_KEY_CONNECT_OPTION", "enter_credential_by_technician");
    }


    /**
     * Wraps one Runnable that asks AnalyticsTracker to refresh teams. Rescheduling removes any
     * pending run first, so at most one run is queued on the handler.
     */
    private class IdleTimer {
        private Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                // Refresh the SOS status whenever the idle timer fires off
                AnalyticsTracker.getInstance().requestTeams();
            }
        };

        void scheduleTimeout(long timeount) {
            long trigger = timeount;
            // -1 selects idleTimeoutMs; any other value is used as the delay in milliseconds.
            if (-1 == timeount) {
                trigger = idleTimeoutMs;
            }
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, trigger);
        }

        void cancelTimeout() {
            handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * 1000 * 60 * 5 = 300000 ms.
     */
    private final int idleTimeoutMs = 1000 * 60 * 5;        // Default to 5 min retry timer
    private final IdleTimer idleTimer = new IdleTimer();

    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();

    /**
     * AnalyticsTracker may call this from any thread, so the work is posted to the UI thread, and
     * a detached fragment ignores updates.
     */
    private Observer sessionObserver = new Observer() {
        @Override
        public void update(final Observable observable, Object o) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Check if there is any mode changed
                    if(getGatewayMode() != AnalyticsTracker.getInstance().isSosAvailable()){
                        // When the tracker's SOS availability differs from the shown mode, the
                        // flag is flipped and the layout is rebuilt to match.
                        setGatewayMode(!getGatewayMode());
                        rebuildLayout();
                    }

                    // Restart the idle timer while a connection is established or in progress
                    if (AnalyticsTracker.getInstance().isConnected() || AnalyticsTracker.getInstance().isConnecting()) {
                        idleTimer.scheduleTimeout(-1);
                    }
                }
            });
        }
    };

    private void startSessionObserving() {
        log.trace("");
        // The observer and the refresh timer start together here, and stopSessionObserving stops
        // them together.
        AnalyticsTracker.getInstance().addObserver(sessionObserver);
        idleTimer.scheduleTimeout(-1);
    }

    private void stopSessionObserving() {
        log.trace("");
        AnalyticsTracker.getInstance().deleteObserver(sessionObserver);
        idleTimer.cancelTimeout();
    }

    /**
     * Builds a plain-text share from the account's server URL and help page, with a subject and
     * chooser title that use the app name, then shows the chooser. A missing handler is only
     * printed.
     */
    public void shareInvite() {
        String appName = getString(R.string.app_name);
        String storeUrl = getString(R.string.default_web_sos);
        String shareMsg = String.format(getString(R.string.sos_invite_msg), UrlUtils.toHttpUrl(storeUrl).toString());
        AccountItem account = ((RemoteApp) getActivity().getApplication()).getAccountInfo();
        String helpUrl = String.format(Locale.US, getString(R.string.sos_gateway_help_website), account.serverUrl);
        // The message that is sent is this gateway invite, filled with the help URL and the server
        // URL.
        shareMsg = String.format(getString(R.string.sos_invite_gateway_msg), helpUrl, account.serverUrl);

        String pickerTitle = String.format(getString(R.string.share_this_chooser_title), appName);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.share_this_subject), appName));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        try {
            startActivity(Intent.createChooser(shareIntent, pickerTitle));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
