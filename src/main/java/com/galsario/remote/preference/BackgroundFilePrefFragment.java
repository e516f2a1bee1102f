/*
 * Settings screen for the background file-transfer timeout, shown inside a contextual action mode;
 * closing that mode removes this fragment. The value is loaded from AppPreferences. When the
 * client service is bound, changes are pushed to it as an integer option. The service is bound in
 * onStart and unbound in onStop. The connection callbacks set and clear clientService, so changes
 * made while unbound are not sent to the service.
 */
package com.galsario.remote.preference;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.preference.widget.WidgetListPreference;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.service.ClientServiceApi;
import com.galsario.remote.service.ClientServiceProxy;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundFilePrefFragment extends PreferenceFragmentCompat {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Remote");

    private AppPreferences prefHelper = null;
    private ClientServiceApi clientService = null;
    private final ClientServiceConnection serviceConnection = new ClientServiceConnection();
    private ActionMode.Callback actionModeCallback = null;
    private ActionMode actionMode = null;
    /**
     * Host view hidden when the action mode ends; it has to be set through setActionModeView
     * before then.
     */
    private View actionModeView = null;

    public void setActionModeView(View view) {
        actionModeView = view;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_file, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action mode is started before the login check below, so it also starts when the
        // activity is about to finish.
        actionModeCallback = new ActionModeCallback(this);
        ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);

        prefHelper = new AppPreferences(getActivity());

        LoginController2 accountSession = ((RemoteApp) getActivity().getApplication()).getSettings();
        if (accountSession.isLoginNeeded() || accountSession.getAccount() == null) {
            ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(false, true, false);
            getActivity().finish();
            return;
        }

        WidgetListPreference pref = (WidgetListPreference) getPreferenceScreen().
                findPreference("SP_KEY_RUN_BACKGROUND_FILE");

        if (pref != null) {
            // Shows the stored timeout; the value is a string and is parsed to an int only when
            // sent.
            pref.setValue(prefHelper.getBackgroundFileTimeout(getContext()));

            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                    LOG.trace("key:{} value:{}", preference.getKey(), newValue);
                    // With no bound service the change is accepted but not forwarded.
                    if (clientService != null) {
                        try {
                            // List values are strings, e.g. "30" becomes 30; a non-numeric value
                            // is logged and not sent.
                            int timeout = Integer.parseInt((String) newValue);
                            clientService.setServiceOption(ClientService.ServiceOption.OPT_BACKGROUND_TIMEOUT_FILE, timeout);
                        } catch (Exception e) {
                            LOG.error("ParseInt background filetransfer timeout exception:\n", e);
                        }
                    }
                    // Returning true accepts the new value even when it was not delivered to the
                    // service.
                    return true;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding on each start and unbinding on each stop keeps clientService set only between
        // the two.
        serviceConnection.bind(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // An IllegalArgumentException from unbinding is printed and ignored so onStop
            // completes.
            serviceConnection.unbind(getContext());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the disconnect and pre-unbind callbacks clear clientService, so the change listener
     * stops using the service before it goes away.
     */
    private class ClientServiceConnection extends ClientServiceProxy {

        @Override
        public void onBound(ClientServiceApi service) {
            LOG.trace("");
            clientService = service;
        }

        @Override
        public void onDisconnected(ClientServiceApi service) {
            clientService = null;
        }

        @Override
        public void onBeforeUnbind(ClientServiceApi service) {
            clientService = null;
        }

    }

    private static class ActionModeCallback implements ActionMode.Callback {
        /**
         * Held weakly so the callback kept by the action mode does not keep the fragment
         * reachable; each callback checks for null.
         */
        private WeakReference<BackgroundFilePrefFragment> fragmentRef = null;

        public ActionModeCallback(BackgroundFilePrefFragment host) {
            super();
            this.fragmentRef = new WeakReference<BackgroundFilePrefFragment>(host);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            BackgroundFilePrefFragment host = fragmentRef.get();
            if (host != null) {
                // Stores the mode on the fragment and titles the bar with the settings header.
                host.actionMode = mode;
                mode.setTitle(R.string.settings_header_setting);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false: the menu is left unchanged on prepare; no item clicks are handled either.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            BackgroundFilePrefFragment host = fragmentRef.get();
            if (host != null) {
                try {
                    // Closing the mode hides the host view and removes this fragment; any failure,
                    // such as an unset view, is logged.
                    host.actionModeView.setVisibility(View.GONE);
                    host.getFragmentManager().beginTransaction().remove(host).commit();
                } catch (Exception e) {
                    LOG.error("onDestroyActionMode remove fragment exception:\n", e);
                }
            }
        }
    }
}
