/*
 * Runs a two-tab file browser, one tab for local files and one for the remote machine named by the
 * launch extras, and drives a file-transfer session with that machine through a bound client
 * service. onStart hands control to PermissionController: once storage access is granted it shows
 * the browser, binds the service, and onBound starts a session when none exists. The outcome comes
 * back through SessionCallback and onSessionConnected, which fill in sessionId, currentSession and
 * connectState, the state that the buttons, fragments and back handling all read. Transfer
 * progress reaches update() from the session's TransferProgressModel, is posted to the main
 * thread, and drives ProgressController, which shows or hides the bar above the browser. The tab
 * last shown is stored in user preferences and restored on each start.
 */
package com.galsario.remote;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.dialog.MessageDialogFragment;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.service.ClientServiceApi;
import com.galsario.remote.service.ClientServiceEvent;
import com.galsario.remote.service.ClientServiceProxy;
import com.galsario.remote.service.NoOpServiceCallback;
import com.galsario.remote.service.SessionConfigurator;
import com.galsario.remote.session.builder.FileTransferSession;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.session.control.SessionController;
import com.galsario.remote.session.control.SessionHost;
import com.galsario.remote.session.control.SessionPresenter;
import com.galsario.remote.session.filetransfer.model.FileInfo;
import com.galsario.remote.session.filetransfer.model.TransferItem;
import com.galsario.remote.session.filetransfer.model.TransferProgressModel;
import com.galsario.remote.session.transfer.remote.source.MediaSessionLoader;
import com.galsario.remote.session.transfer.remote.source.TransferDataSource;
import com.galsario.remote.session.filetransfer.operator.callback.SessionViewHost;
import com.galsario.remote.utils.ActivityHelper;
import com.galsario.remote.utils.RecentSessionTracker;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferActivity extends AppCompatActivity
        implements
        View.OnClickListener,
        TabLayout.OnTabSelectedListener,
        StreamerCallback,
        ProgressDialogFragment.ProgressDialogListener,
        SessionHost,
        Observer {
    private final Logger       logger              = LoggerFactory.getLogger("ST-FileTransfer");

    /**
     * Values stored in the last-tab preference; getLastStayTabTag, showTransferFragment and
     * checkPermission map them back to fragment tags, and an unknown value falls back to local.
     */
    private static final String LAST_STAY_TAB_FILE_LOCAL = "LAST_STAY_TAB_FILE_LOCAL";
    private static final String LAST_STAY_TAB_FILE_REMOTE = "LAST_STAY_TAB_FILE_REMOTE";

    /**
     * FragmentManager tags for the two browser fragments; currentTag always holds one of them once
     * a fragment has been shown.
     */
    private static final String MAIN_FRAGMENT_LOCAL_FILE = "MAIN_FRAGMENT_LOCAL_FILE";
    private static final String MAIN_FRAGMENT_REMOTE_FILE = "MAIN_FRAGMENT_REMOTE_FILE";

    /**
     * Tag that lets onSessionConnected and restoreProgressDialog find a progress dialog that the
     * FragmentManager recreated after a configuration change.
     */
    private static final String PROGRESS_DIALOG_TAG = "FileTransferProgressDialog";
    /**
     * Checked by both showQuitDialog and showDialog, so at most one quit dialog is on screen.
     */
    private static final String QUIT_DIALOG_TAG = "SessionQuitTag";
    /**
     * Bundle key for the failed flag, saved only together with a non-empty transfer item list.
     */
    private final String hasFailedTrackingKey = "hasFailedTracking";

    /**
     * Account of the signed-in user; its email keys the recent-session records, and a null account
     * ends onCreate early.
     */
    private AccountItem appSession;

    private ServerBean serverBean;
    private SessionConfig connectOptions;
    /**
     * Starts and stops sessions and keeps its own saved state; it receives the service proxy in
     * onBound.
     */
    private SessionController sessionConnector;
    /**
     * Assigned only when SessionCallback sees an initialized or restored session, so the progress
     * and save paths check it for null.
     */
    private FileTransferSession currentSession;
    private UserPrefs              appPreferences                  = null;

    /**
     * Implemented outside this class and set through setTransferStarter; onClick calls it when the
     * start button is tapped.
     */
    public interface TransferStarter {
        void startTransfer(String tag, TransferDataSource dataSource, FileTransferSession session);
    }

    /**
     * Lets the visible browser fragment consume a back press before the activity applies its own
     * connection-based handling.
     */
    public interface BackPressHandler {
        boolean handleBackPress();
    }

    /**
     * Drives the back and exit behaviour and the upload button: the button can only be enabled in
     * CONNECT_SUCCESS, CONNECTING makes back stop the pending session, and CONNECT_SUCCESS makes
     * back ask before quitting.
     */
    public enum ConnectState {
        UNINIT,
        CONNECTING,
        CONNECT_SUCCESS,
        CONNECT_FAILED;
    }

    private ConnectState connectState = ConnectState.UNINIT;
    /**
     * True from onBound until onStop; startSession does nothing while it is false.
     */
    private boolean serviceBound;
    /**
     * Changes only when showFragment runs with showNow true. While the destination picker is open
     * it still points at the source browser, so getTransferItems, finishActionMode and
     * startActionMode act on the source selection.
     */
    private Fragment currentFragment;

    private TransferStarter transferStarter;
    private TabLayout tabLayout;
    private ProgressBar outsideProgressBar;
    private ActivityHelper uiHelper;
    private Button permissionGrantButton;
    private Button uploadButton;
    private Button transferStartButton;
    private Button transferCancelButton;
    private LinearLayout transferActionContainer;
    private LinearLayout transferToButtonContainer;
    private LinearLayout noPermissionViewContainer;
    private LinearLayout fragmentContainer;
    private PermissionController permissionController;
    private ProgressController progressController;
    /**
     * Id of the connected session, with 0 meaning none; set in onSessionConnected and restored
     * from saved state, and onBound starts a new session only while it is 0.
     */
    private long sessionId;
    /**
     * Id returned by startSession while connecting; it is what back, exit and cancelConnecting
     * stop, and 0 means the start was refused.
     */
    private long pendingSessionId;
    /**
     * Null until the first showFragment; getCurrentTag maps null to the local tag, but
     * setConnectState reads the raw field.
     */
    private String currentTag;
    /**
     * Destination path reported by the browser through setCurrentPath, passed to startTransfer.
     */
    private String transferTag = "";
    /**
     * True while the local fragment is the one shown; it picks the upload or download label and
     * tab index 0 or 1.
     */
    private boolean localTab = true;
    /**
     * Set from cameFromTransfer on every showFragment; checkPermission uses it to reopen the
     * destination picker rather than a plain tab on the next start.
     */
    private boolean titleOverride = false;
    /**
     * Last non-empty PAUSE extra; showFragment reapplies it to the remote fragment whenever that
     * fragment is shown.
     */
    private String pauseMessage;

    /**
     * Created during construction on the main thread, so it is tied to the main looper and
     * update() can post UI work through it from any thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Built in onCreate from serverBean; its loader is registered with the service in onBound and
     * loaded with the session's cache store once a session exists.
     */
    private TransferDataSource transferDataSource;

    /**
     * Proxy for the client service; the activity binds it in GrantedState and unbinds it in
     * onStop, and it also answers session lookups by id.
     */
    private ServiceConnection2 serviceConnection = new ServiceConnection2();
    /**
     * Registered so the service has a listener; its events are ignored.
     */
    private EmptyClientCallback  emptyClientCallback = new EmptyClientCallback();
    private SessionCallback      sessionCallback     = new SessionCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.trace("");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_transfer);
        uiHelper = new ActivityHelper(this);

        // Without an account the app logs out and restarts. Calling finish() inside onCreate skips
        // onStart, so the permissionController that is never created here is not reached.
        appSession = ((AppInfoProvider)getApplication()).getAccountInfo();
        if (appSession == null) {
            ((RemoteApp) getApplicationContext()).logoutAndRestart(false, true, false);
            finish();
            return;
        }

        appPreferences      = new UserPrefs(getApplicationContext(), appSession);
        sessionConnector    = new SessionPresenter(this, appPreferences);

        // Must run before MediaSessionLoader is built, since that loader takes serverBean from the
        // extras.
        readIntentExtras(getIntent());

        transferDataSource = new MediaSessionLoader(serverBean);

        // Creates the permission and progress controllers that onStart relies on.
        initViews();
    }

    private void setProgressController(ProgressController uploadProgressController) {
        this.progressController = uploadProgressController;
    }

    private void setPermissionController(PermissionController permissionController) {
        this.permissionController = permissionController;
    }

    /**
     * Missing extras leave serverBean and connectOptions null; the keys are canonical class names,
     * while fragment arguments elsewhere use the simple name.
     */
    private void readIntentExtras(Intent intent) {
        logger.trace("intent:{}", intent);
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            serverBean = (ServerBean) bundle.getSerializable(ServerBean.class.getCanonicalName());
            connectOptions = (SessionConfig) bundle.getSerializable(SessionConfig.class.getCanonicalName());
        }
    }

    /**
     * Tells the service the UI is back for sessionId, which is still 0 before any session has
     * connected.
     */
    @Override
    protected void onResume() {
        logger.trace("");
        serviceConnection.resumeSessionFromUi(sessionId);
        super.onResume();
    }

    /**
     * Runs on every start. With permission granted it re-enters GrantedState, which binds the
     * service again after onStop unbound it.
     */
    @Override
    protected void onStart() {
        logger.trace("");
        super.onStart();
        permissionController.checkPermission();
    }

    @Override
    protected void onPause() {
        logger.trace("");
        serviceConnection.pauseSession(sessionId);
        super.onPause();
    }

    /**
     * serviceBound is cleared before unbinding so a startSession in between returns early; an
     * IllegalArgumentException from unbind is only printed.
     */
    @Override
    protected void onStop() {
        logger.trace("");
        super.onStop();
        serviceBound = false;
        try {
            serviceConnection.unbind(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        logger.trace("");
        super.onDestroy();
    }

    public FileTransferSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Returns the selection of the fragment last shown with showNow, which is the source browser
     * while the picker is open.
     */
    public ArrayList<FileInfo> getTransferItems() {
        return ((FileBrowserFragment)currentFragment).getSelectedFiles();
    }

    private void setCurrentTag(String tag) {
        this.currentTag = tag;
    }

    /**
     * With no fragment shown yet the local fragment counts as current, matching the default tab.
     */
    @NonNull
    private String getCurrentTag() {
        return (currentTag == null) ? MAIN_FRAGMENT_LOCAL_FILE : currentTag;
    }

    /**
     * Maps the stored preference to a tag; an empty or unknown value gives the local tag.
     */
    @NonNull
    private String getLastStayTabTag() {
        String tag = MAIN_FRAGMENT_LOCAL_FILE;
        switch (appPreferences.getUserLastStayFileTab()) {
            case LAST_STAY_TAB_FILE_LOCAL:
                tag = MAIN_FRAGMENT_LOCAL_FILE;
                break;
            case LAST_STAY_TAB_FILE_REMOTE:
                tag = MAIN_FRAGMENT_REMOTE_FILE;
                break;
        }
        return tag;
    }

    void setLocalTab(boolean local) {
        this.localTab = local;
    }

    boolean isLocalTab() {
        return localTab;
    }

    void setTitleOverride(boolean titleOverride) {
        this.titleOverride = titleOverride;
    }

    boolean isTitleOverride() {
        return titleOverride;
    }

    public void setTransferStarter(TransferStarter transferStarter) {
        this.transferStarter = transferStarter;
    }

    /**
     * The visible fragment gets the first chance. Otherwise, while connecting, the pending session
     * is stopped and the activity stays; while connected, the quit dialog asks first; in any other
     * state the default back action runs.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFrag = getSupportFragmentManager().findFragmentByTag(getCurrentTag());
        if ((currentFrag instanceof BackPressHandler) &&
                ((BackPressHandler) currentFrag).handleBackPress()) {
            logger.warn("ActivityBack press action handled by fragment");
            return;
        }

        if (connectState != null && connectState == ConnectState.CONNECTING) {
            sessionConnector.stopSession(pendingSessionId);
        } else if (connectState != null && connectState == ConnectState.CONNECT_SUCCESS) {
            showQuitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Like back, but with no fragment step, and in CONNECTING it also finishes right after
     * stopping the pending session.
     */
    public void exitSession() {
        if (connectState != null && connectState == ConnectState.CONNECTING) {
            sessionConnector.stopSession(pendingSessionId);
            finish();
        } else if (connectState != null && connectState == ConnectState.CONNECT_SUCCESS) {
            showQuitDialog();
        } else {
            finish();
        }
    }

    void setTransferTag(String transferTag) {
        this.transferTag = transferTag;
    }

    String getTransferTag() {
        return transferTag;
    }

    /**
     * Wires every click to this activity except the permission button. Both controllers are
     * created last, and the PermissionController constructor already shows InitialState, hiding
     * both containers until onStart checks permission.
     */
    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        outsideProgressBar = (ProgressBar) findViewById(R.id.outside_progress_bar);
        outsideProgressBar.setOnClickListener(this);
        uploadButton = findViewById(R.id.upload_to_button);
        uploadButton.setOnClickListener(this);
        transferStartButton = findViewById(R.id.transfer_start_button);
        transferStartButton.setOnClickListener(this);
        transferCancelButton = findViewById(R.id.transfer_cancel_button);
        transferCancelButton.setOnClickListener(this);
        transferToButtonContainer = findViewById(R.id.transfer_to_button_container);
        transferActionContainer = findViewById(R.id.transfer_action_container);
        noPermissionViewContainer = findViewById(R.id.no_permission_view_container);
        fragmentContainer = findViewById(R.id.fragment_container);
        permissionGrantButton = findViewById(R.id.permission_grant_button);
        // What this button does depends on the permission state: RequestState asks again,
        // SettingsState opens the app settings page, and the other states do nothing.
        permissionGrantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionController.exitCurrentState();
            }
        });
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(this);

        setProgressController(new ProgressController(outsideProgressBar));
        setPermissionController(new PermissionController(noPermissionViewContainer, fragmentContainer));
    }

    /**
     * Only the first result is checked, which is READ_EXTERNAL_STORAGE in the request made by
     * requestStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionController.STORAGE_PERMISSION_REQUEST) {
            // The local tab is shown before GrantedState so the fragment container it makes
            // visible already holds a fragment.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                logger.warn("Storage permission granted");
                showFragment(MAIN_FRAGMENT_LOCAL_FILE, true, false);
                permissionController.setGrantedState();
            } else {
                // Below M, with an empty permission array, or when a rationale should be shown,
                // the user can still be asked again. On M and above, a denial with no rationale
                // means asking again is blocked, so the button must lead to settings.
                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ||
                        permissions.length <= 0 ||
                        shouldShowRequestPermissionRationale(permissions[0])) {
                    logger.warn("Storage permission denied");
                    permissionController.setRequestState();
                } else {
                    logger.warn("Storage permission denied with never ask again checked");
                    permissionController.setSettingsState();
                }
            }
        }
    }

    /**
     * Enabled only when connected with at least one file selected; for example, CONNECT_SUCCESS
     * with 0 selected leaves the button disabled.
     */
    void updateTransferButton(int pendingCount) {
        boolean isConnected = getConnectState() == ConnectState.CONNECT_SUCCESS;
        uploadButton.setEnabled(isConnected && pendingCount > 0);
        uploadButton.setText(isLocalTab() ? R.string.upload_to : R.string.download_to);
    }

    /**
     * Leaves the destination picker and goes back to selection mode on the source browser. The
     * target is the opposite of the stored tab: picking remote stored REMOTE, so this shows local.
     * showNow is false because currentFragment already points at that source.
     */
    void toggleTab() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Example: upload from local opened the remote picker and stored REMOTE, so this shows
        // local and sets localTab back to true.
        showFragment(getLastStayTabTag().equals(MAIN_FRAGMENT_LOCAL_FILE) ? MAIN_FRAGMENT_REMOTE_FILE : MAIN_FRAGMENT_LOCAL_FILE, false, false);
        uploadButton.setText(isLocalTab() ? R.string.upload_to : R.string.download_to);
        ((FileBrowserFragment)currentFragment).startActionMode();
        // Selection-mode layout: start and cancel hidden, tabs hidden, and the upload or download
        // button visible.
        transferActionContainer.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        transferToButtonContainer.setVisibility(View.VISIBLE);
        boolean isConnected = getConnectState() == ConnectState.CONNECT_SUCCESS;
        uploadButton.setEnabled(isConnected && getTransferItems().size() > 0);
    }

    void cancelTransfer() {
        toggleTab();
    }

    /**
     * While titleOverride is set the local fragment shows the local title; in every other case the
     * title is the server name.
     */
    private void updateTitle(String fragmentTag) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isTitleOverride()) {
                switch (fragmentTag) {
                    case MAIN_FRAGMENT_LOCAL_FILE:
                        actionBar.setTitle(R.string.bottom_nav_local_title);
                        break;
                    case MAIN_FRAGMENT_REMOTE_FILE:
                        actionBar.setTitle(serverBean.getMacName());
                        break;
                }
            } else {
                actionBar.setTitle(serverBean.getMacName());
            }
        }
    }

    /**
     * Hides both browser fragments, then shows the tag's fragment, creating it with serverBean
     * arguments if the FragmentManager has none. It records the tag as the last tab, wires the
     * remote fragment to the live session, and syncs the title, localTab and selected tab. It
     * returns the fragment, which is null only for an unknown tag.
     */
    private Fragment showFragment(@NonNull String tag, boolean showNow, boolean cameFromTransfer) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Hiding every existing browser first keeps exactly one of them visible after this
        // transaction.
        String[] tags = {MAIN_FRAGMENT_LOCAL_FILE, MAIN_FRAGMENT_REMOTE_FILE};
        for (String _tag : tags) {
            Fragment existing = fragmentManager.findFragmentByTag(_tag);
            if (existing != null) {
                fragmentTransaction.hide(existing);
            }
        }

        // Reusing the fragment found by tag keeps the one the FragmentManager restored after
        // recreation instead of stacking a second copy.
        FileBrowserFragment fragment = (FileBrowserFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            switch (tag) {
                case MAIN_FRAGMENT_LOCAL_FILE:
                    fragment = new LocalFileFragment();
                    break;
                case MAIN_FRAGMENT_REMOTE_FILE:
                    fragment = new FileTransferFragment();
                    break;
                default:
                    logger.warn("Unknown target fragment tag:{}", fragment);
                    break;
            }
            if (fragment != null) {
                // Busy follows cameFromTransfer, so a fragment opened as the destination picker is
                // marked busy.
                fragment.setBusy(cameFromTransfer);
                Bundle bundle = new Bundle();
                // Fragments read serverBean under the simple class name key.
                bundle.putSerializable(ServerBean.class.getSimpleName(), serverBean);
                fragment.setArguments(bundle);
                fragmentTransaction.add(R.id.fragment_container, fragment, tag);
            }
        } else {
            fragment.setBusy(cameFromTransfer);
            fragmentTransaction.show(fragment);
        }

        // Any tag other than remote is recorded as local.
        switch (tag) {
            case MAIN_FRAGMENT_REMOTE_FILE:
                appPreferences.setUserLastStayFileTab(LAST_STAY_TAB_FILE_REMOTE);
            break;
            case MAIN_FRAGMENT_LOCAL_FILE:
            default:
                appPreferences.setUserLastStayFileTab(LAST_STAY_TAB_FILE_LOCAL);
            break;
        }

        // Only the remote fragment needs the session. Its data source is loaded with the
        // fragment's pending operations and the session's cache store, and only when a session id
        // exists and the service still has that session.
        if (fragment instanceof FileTransferFragment) {
            FileTransferFragment transferFragment = (FileTransferFragment) fragment;
            transferFragment.renameSelected(pauseMessage);
            if (sessionId != 0) {
                Session  rawSession = serviceConnection.getSession(sessionId);
                if (rawSession != null) {
                    FileTransferSession session = (FileTransferSession) rawSession;
                    SessionViewHost pendingOperations = transferFragment.getPendingOperation();
                    transferDataSource.load(pendingOperations, session.getCacheStore(), sessionId);
                    transferFragment.setDataSource(transferDataSource);
                }
            }
        }
        // Brings a reused fragment up to date with connection changes made while it was hidden.
        fragment.setConnectState(connectState);

        // Allowing state loss keeps a call that lands after onSaveInstanceState, for example from
        // onStart or a permission result, from throwing.
        fragmentTransaction.commitAllowingStateLoss();
        setCurrentTag(tag);
        setTitleOverride(cameFromTransfer);
        updateTitle(tag);
        setLocalTab(tag.equals(MAIN_FRAGMENT_LOCAL_FILE));
        // localTab is updated before select(), so onTabSelected sees the tab already matching and
        // does not call showFragment again.
        tabLayout.getTabAt((isLocalTab()) ? 0 : 1).select();

        // With showNow false the fragment is visible, but currentFragment still names the previous
        // one.
        if (showNow) {
            currentFragment = fragment;
        }

        return fragment;
    }

    /**
     * Opens the destination browser. On a user tap it is the tab opposite the current one, so
     * local gives remote. When restoring after a restart it is the stored tab, defaulting to
     * local. It then ends selection on the source and shows the start and cancel bar.
     */
    private void showTransferFragment(boolean cameFromTransfer) {
        String tabTag = MAIN_FRAGMENT_REMOTE_FILE;
        // When restoring, the stored tab already holds the destination picked before the restart,
        // because showFragment saved it.
        if (cameFromTransfer) {
            switch (appPreferences.getUserLastStayFileTab()) {
                case LAST_STAY_TAB_FILE_LOCAL:
                    tabTag = MAIN_FRAGMENT_LOCAL_FILE;
                    break;
                case LAST_STAY_TAB_FILE_REMOTE:
                    tabTag = MAIN_FRAGMENT_REMOTE_FILE;
                    break;
                default:
                    tabTag = MAIN_FRAGMENT_LOCAL_FILE;
                    break;
            }
        } else {
            // Example: on the remote tab localTab is false, so the destination becomes local and
            // the transfer is a download.
            if (!isLocalTab()) {
                tabTag = MAIN_FRAGMENT_LOCAL_FILE;
            }
        }
        // showNow is false so currentFragment stays on the source, where finishActionMode below
        // acts.
        showFragment(tabTag, false, true);

        ((FileBrowserFragment)currentFragment).finishActionMode(!cameFromTransfer);
        // The up arrow and the start and cancel container mark picker mode; the start button and
        // toggleTab undo them.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setBarVisibility(false, false);
        transferActionContainer.setVisibility(View.VISIBLE);
    }

    void setBarVisibility(boolean tabVisible, boolean buttonVisible) {
        tabLayout.setVisibility((tabVisible) ? View.VISIBLE : View.GONE);
        transferToButtonContainer.setVisibility((buttonVisible) ? View.VISIBLE : View.GONE);
    }

    private void onSessionStart(Session rawSession) {
        logger.trace("START, session:{}", rawSession);
    }

    /**
     * Handles any stopped session the service reports. It removes the session from the service and
     * records its end under the account email, but finishes only when the id matches this
     * activity's session.
     */
    private void onSessionStop(Session rawSession) {
        logger.trace("STOP, session:{}", rawSession);
        logger.trace("last sessionId:{}", sessionId);

        // This local sessionId shadows the field; the field is compared explicitly below.
        long sessionId = rawSession.sessionId;
        serviceConnection.removeSession(sessionId, false);
        String email = appSession.email;
        RecentSessionTracker.getInstance(getApplicationContext()).recordSessionEnd(email, rawSession);
        if (FileTransferActivity.this.sessionId == sessionId) {
            finish();
        }
    }

    /**
     * Called on the main thread through runOnUiThread. It stores the id, records the start,
     * resumes the UI side, attaches the remote fragment's data source and any restored progress
     * dialog, and only then sets CONNECT_SUCCESS. If the service has no such session, connectState
     * is left as it was.
     */
    public void onSessionConnected(final long sessionId) {
        logger.trace("sessionId:{}", sessionId);
        if (getActivity() == null) {
            return;
        }

        this.sessionId = sessionId;
        Session session = serviceConnection.getSession(sessionId);
        if (session != null) {
            String email = appSession.email;
            RecentSessionTracker.getInstance(this).recordSessionStart(email, session);

            // A remote fragment created before the connection had no session to load; this catches
            // it up.
            if (serviceConnection != null) {
                serviceConnection.resumeSessionFromUi(sessionId);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_REMOTE_FILE);
                if (fragment != null) {
                    FileTransferFragment transferFragment = (FileTransferFragment) fragment;
                    SessionViewHost pendingOperations = transferFragment.getPendingOperation();
                    transferDataSource.load(pendingOperations, ((FileTransferSession) session).getCacheStore(), sessionId);
                    transferFragment.setDataSource(transferDataSource);
                }

                // A progress dialog recreated by the FragmentManager has no live model, so it is
                // attached as an observer and given the session, cache store and id before
                // refresh().
                Fragment attached = getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
                if (attached != null) {
                    FileTransferSession fileTransferSession = (FileTransferSession) session;
                    TransferProgressModel transferModel = fileTransferSession.getJniClient();
                    ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment)attached;
                    transferModel.attachObserver(progressDialogFragment);
                    progressDialogFragment.setCacheStore(fileTransferSession.getCacheStore());
                    progressDialogFragment.setSessionId(this.sessionId);
                    progressDialogFragment.setSession(fileTransferSession);
                    progressDialogFragment.refresh();
                }
            }
            setConnectState(ConnectState.CONNECT_SUCCESS);
        }
    }

    /**
     * Maps builder phases onto connectState. INIT, STARTED and RESUME mean CONNECTING and STOPPED
     * means CONNECT_FAILED. PAUSE changes no state but passes a non-empty message to the remote
     * fragment and keeps it in pauseMessage for later showings.
     */
    @Override
    public void onSessionStateChanged(SessionBuilder.SessionPhase phase, String extra) {
        switch (phase) {
            case INIT:
            case STARTED:
            case RESUME:
                setConnectState(ConnectState.CONNECTING);
                break;
            case PAUSE:
                // An empty extra keeps the previous pause message.
                if (!TextUtils.isEmpty(extra)) {
                    pauseMessage = extra;
                    Fragment attached = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_REMOTE_FILE);
                    if (attached != null) {
                        ((FileTransferFragment)attached).renameSelected(extra);
                    }
                }
                break;
            // startSession also sends this phase itself when the presenter returns id 0.
            case STOPPED:
                setConnectState(ConnectState.CONNECT_FAILED);
                break;
            default:
                break;
        }
    }

    /**
     * Removing before attaching leaves the activity registered once even when RESUME arrives more
     * than once.
     */
    private void observeSession(FileTransferSession session) {
        if (session == null) return;
        TransferProgressModel progressModel = session.getJniClient();
        progressModel.deleteObserver(this);
        progressModel.attachObserver(this);
    }

    /**
     * Called on PAUSED so progress updates stop reaching the activity while the session is paused.
     */
    private void unobserveSession(FileTransferSession session) {
        if (session == null) return;
        TransferProgressModel progressModel = session.getJniClient();
        progressModel.deleteObserver(this);
    }

    /**
     * Updates the field, pushes it to the fragment under the raw currentTag, and sets the upload
     * button by connection alone; updateTransferButton later adds the selection count.
     */
    private void setConnectState(ConnectState state) {
        this.connectState = state;
        FileBrowserFragment fragment = (FileBrowserFragment)getSupportFragmentManager().findFragmentByTag(currentTag);
        if (fragment != null) {
            fragment.setConnectState(connectState);
        }
        // Whichever of this and updateTransferButton runs last decides the button's enabled state.
        uploadButton.setEnabled(connectState == ConnectState.CONNECT_SUCCESS);
    }

    private ConnectState getConnectState() {
        return connectState;
    }

    /**
     * Returns at once until onBound has set serviceBound, which is why the first call from
     * GrantedState does nothing and onBound starts the session.
     */
    public void startSession() {
        if (!serviceBound) {
            return;
        }

        // Copies the launch options when present, otherwise uses defaults, and in both cases
        // forces the session type to file transfer.
        SessionConfig.SessionConfigBuilder builder = (connectOptions != null) ? SessionConfig.SessionConfigBuilder.from(connectOptions) : new SessionConfig.SessionConfigBuilder();
        SessionConfig options = builder.setSessionType(Session.SESSION_TYPE.FILE_TRANSFER).build();
        // UNINIT until the builder reports INIT, STARTED or RESUME, so back during this gap falls
        // through to the default action.
        setConnectState(ConnectState.UNINIT);
        pendingSessionId = sessionConnector.startSession(serverBean, options);
        // An id of 0 means the presenter started nothing, and it is turned into CONNECT_FAILED
        // through the STOPPED phase.
        if (pendingSessionId == 0) {
            onSessionStateChanged(SessionBuilder.SessionPhase.STOPPED, "");
        }
    }

    public void cancelConnecting() {
        sessionConnector.stopSession(pendingSessionId);
    }

    /**
     * Runs after onStart and before onResume, so onResume sees the restored sessionId.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logger.trace("");
        if (savedInstanceState == null) {
            return;
        }
        // The session id is read only when the server key is present; onSaveInstanceState always
        // writes the two together.
        if (savedInstanceState.containsKey(ServerBean.class.getCanonicalName())) {
            serverBean          = (ServerBean) savedInstanceState.getSerializable(ServerBean.class.getCanonicalName());
            sessionId           = savedInstanceState.getLong("mSessionId");
        }
        if (savedInstanceState.containsKey(SessionConfig.class.getCanonicalName())) {
            connectOptions = (SessionConfig) savedInstanceState.getSerializable(SessionConfig.class.getCanonicalName());
        }

        // The presenter restores its own saved state, and the progress dialog is given its saved
        // transfer items afterwards.
        sessionConnector.restoreState(savedInstanceState);

        restoreProgressDialog(savedInstanceState);
    }

    /**
     * Saves what onRestoreInstanceState reads back. The transfer items and failed flag are saved
     * only when a session exists and its model holds at least one item.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.trace("");
        if (outState != null) {
            outState.putSerializable(ServerBean.class.getCanonicalName(), serverBean);
            outState.putLong("mSessionId", sessionId);
            outState.putSerializable(SessionConfig.class.getCanonicalName(), connectOptions);

            // The items let a recreated progress dialog show rows before the session reconnects
            // and onSessionConnected attaches the live model.
            if (currentSession != null) {
                TransferProgressModel progressModel = currentSession.getJniClient();
                ArrayList<TransferItem> transferItems = progressModel.getItems();
                if (transferItems!= null && transferItems.size() > 0) {
                    outState.putSerializable(TransferItem.class.getSimpleName(), transferItems);
                    outState.putBoolean(hasFailedTrackingKey, currentSession.getJniClient().isFailed());
                }
            }
        }
    }

    /**
     * Non-cancelable: OK disconnects the session through quitListener, and Cancel only closes the
     * dialog.
     */
    public void showQuitDialog() {
        logger.trace("");
        if ((DialogFragment) getSupportFragmentManager().findFragmentByTag(QUIT_DIALOG_TAG) != null) return;
        showDialog(new MessageDialogFragment.Builder()
                .title(getString(R.string.session_quit_title))
                .message(getString(R.string.session_quit_message))
                .positiveButton(getString(R.string.ok_button), quitListener)
                .negativeButton(getString(R.string.cancel_button), null)
                .cancelable(false)
                .build(), QUIT_DIALOG_TAG);
    }

    /**
     * Returns if a fragment with this tag already exists; an exception from show(), such as one
     * raised after state was saved, is only printed.
     */
    private void showDialog(DialogFragment dialogFragment, String tag) {
        logger.trace("tag:{}", tag);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(tag);
        if (fragment != null) {
            logger.trace("tag:{} already in stack", tag);
            return;
        }
        try {
            dialogFragment.show(fm, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only asks the service to disconnect. Finishing is left to SessionCallback, where a STOP
     * status or a removed session with this id calls finish().
     */
    private DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            serviceConnection.disconnectSession(FileTransferActivity.this.sessionId);
        }
    };

    /**
     * Routes the four clickable views; the permission button has its own listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the destination picker for the current selection.
            case R.id.upload_to_button:
                showTransferFragment(false);
                break;
            case R.id.outside_progress_bar:
                progressController.showProgressDialog();
                break;
            // Hands the transfer to the starter with the chosen path, then leaves picker mode.
            // Selection is cleared on the source, the tabs return, and the destination tab is
            // shown with showNow true, so it becomes currentFragment.
            case R.id.transfer_start_button:
                transferStarter.startTransfer(getTransferTag(), transferDataSource, currentSession);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((FileBrowserFragment)currentFragment).setShowSelection(false);
                transferActionContainer.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
                transferToButtonContainer.setVisibility(View.GONE);
                // Example: an upload picked from the local tab leaves localTab false, so the
                // remote fragment is shown after starting.
                showFragment(isLocalTab() ? MAIN_FRAGMENT_LOCAL_FILE : MAIN_FRAGMENT_REMOTE_FILE, true, false);
                break;
            // Cancel returns to selection mode on the source through toggleTab.
            case R.id.transfer_cancel_button:
                cancelTransfer();
                break;
        }
    }

    /**
     * In selection mode (hidden true) the tabs hide and the transfer button shows; leaving it
     * reverses both.
     */
    @Override
    public void setSelectionMode(boolean hidden) {
        setBarVisibility(!hidden, hidden);
    }

    @Override
    public void setSelectedCount(int count) {
        updateTransferButton(count);
    }

    @Override
    public void goBack() {
        toggleTab();
    }

    /**
     * Shows the start and cancel bar, with start enabled or disabled as the browser reports.
     */
    @Override
    public void setTransferEnabled(boolean enabled) {
        transferActionContainer.setVisibility(View.VISIBLE);
        transferStartButton.setEnabled(enabled);
    }

    @Override
    public void setCurrentPath(String tag) {
        setTransferTag(tag);
    }

    @Override
    public void onTransferStarted() {
        progressController.onTransferStart();
    }

    /**
     * Observer callback from the session's TransferProgressModel; the cast relies on
     * observeSession being the only place this activity registers.
     */
    @Override
    public void update(Observable o, Object arg) {
        logger.trace("");
        final TransferProgressModel model = (TransferProgressModel) o;
        Runnable uiJob = new Runnable() {
            @Override
            public void run() {
                progressController.onProgressUpdate(model);
            }
        };
        // The model may notify from a background thread, so progress UI work is posted to the main
        // looper.
        mainHandler.post(uiJob);
    }

    /**
     * Pending items put the progress bar into its active state and no pending items take it out;
     * nothing happens without a session.
     */
    @Override
    public void onTransferItemsChanged() {
        if (currentSession != null) {
            if (currentSession.getJniClient().getPendingItems().size() > 0) {
                progressController.onTransferStart();
            } else {
                progressController.onTransferStop();
            }
        }
    }

    /**
     * Reloads the fragment under the current tag after a transfer completes, so newly transferred
     * files appear.
     */
    void resetCurrentFragment() {
        FileBrowserFragment fragment = (FileBrowserFragment)getSupportFragmentManager().findFragmentByTag(getCurrentTag());
        if (fragment != null) {
            fragment.loadFiles(false);
        }
    }

    /**
     * Switches only when the tapped position differs from localTab, which also stops the select()
     * call inside showFragment from re-entering.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        switch (tab.getPosition()) {
            case 0:
                if (!isLocalTab()) {
                    showFragment(MAIN_FRAGMENT_LOCAL_FILE, true, false);
                }
                break;
            case 1:
                if (isLocalTab()) {
                    showFragment(MAIN_FRAGMENT_REMOTE_FILE, true, false);
                }
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    /**
     * Listener with no behaviour; asBinder returns the same Binder every time, giving register and
     * unregister one identity.
     */
    private static class EmptyClientCallback implements ClientService.ServiceListener {
        private final Binder binder = new Binder();
        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void onServiceEvent(ClientServiceEvent event) {}
    }

    /**
     * Receives session status changes from the service. A removed session or any STOP is handled
     * before filtering; all other statuses are acted on only for file-transfer sessions on the
     * same server as serverBean.
     */
    private class SessionCallback extends NoOpServiceCallback {
        private final Binder binder = new Binder();

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void onStatusChanged(long sessionId, Session.SessionStatus sessionStatus, Session session) {
            logger.trace("sessionId:{}, sessionStatus:{}", sessionId, sessionStatus);
            // A null session means the service already removed it; the activity finishes if it was
            // its own session.
            if (session == null) {
                if (FileTransferActivity.this.sessionId == sessionId) {
                    finish();
                }
                logger.warn("onSessionUpdate session had removed, sessionId:{}", sessionId);
                return;
            }

            // The same machine is recognized by comparing getMacUid with the session's server.
            boolean isFileTransfer = session instanceof FileTransferSession;
            boolean isSameUuid = serverBean.getMacUid().equals(session.serverBean.getMacUid());

            // STOP is handled for every session type and server; onSessionStop itself finishes
            // only for a matching id.
            if (sessionStatus == Session.SessionStatus.STATUS_SESSION_STOP) {
                onSessionStop(session);
                logger.warn("onSessionUpdate sessionStatus{} SKIP session already stopped", sessionStatus);
                return;
            }

            // Sessions of another type or for another server are logged and ignored.
            if (isFileTransfer && isSameUuid) {
                switch (sessionStatus) {
                    case STATUS_SESSION_START:
                        onSessionStart(session);
                        break;
                    // Records the paused session id under its device and type in the
                    // recent-session tracker, then stops observing its progress.
                    case STATUS_SESSION_PAUSED:
                        String deviceId = session.deviceId;
                        Session.SESSION_TYPE sessionType = session.sessionType;
                        RecentSessionTracker tracker = RecentSessionTracker.getInstance(getApplicationContext());
                        tracker.putSessionId(deviceId, sessionId, sessionType);
                        unobserveSession((FileTransferSession) session);
                        break;
                    // Re-registers for progress once the session runs again.
                    case STATUS_SESSION_RESUME:
                        observeSession((FileTransferSession) session);
                        break;
                    // runOnUiThread runs the job at once when already on the main thread and posts
                    // it otherwise, so the resume and currentSession assignment below do not wait
                    // for onSessionConnected.
                    case STATUS_SESSION_INITILIZED:
                    case STATUS_SESSION_RESTORED:
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSessionConnected(sessionId);
                            }
                        });
                        serviceConnection.resumeSession(sessionId);
                        currentSession = (FileTransferSession) session;
                        break;
                    default:
                        break;
                }
            } else {
                logger.warn("onSessionUpdate isFileTransfer:{}, isSameUuid:{} SKIP unsupport different session or different session type:{}", isFileTransfer, isSameUuid, session.sessionType);
            }
        }
    }

    /**
     * Each service binding starts here. serviceBound is set before anything else because
     * startSession() at the end does nothing while it is false. Both listeners are registered
     * before addBuilderListener(), so session updates from the resume reach SessionCallback.
     */
    private class ServiceConnection2 extends ClientServiceProxy {
        @Override
        public void onBound(ClientServiceApi api) {
            logger.trace("");

            serviceBound = true;
            api.registerListener(emptyClientCallback);
            api.registerSessionListener(sessionCallback);
            sessionConnector.setService(serviceConnection);
            sessionConnector.addBuilderListener();
            serviceConnection.registerHostListener(transferDataSource.getLoader());

            SessionConfigurator.configureSession(getApplicationContext(), api);

            // Three cases: no id yet starts a new session; an id whose session the service still
            // holds needs nothing more here; an id whose session has gone shows a toast and
            // closes.
            FileTransferSession session = (FileTransferSession) getSession(sessionId);
            if (session == null && sessionId != 0) {
                String disconnected = getString(R.string.session_disconnect_title);
                Toast.makeText(getActivity(), disconnected,
                        Toast.LENGTH_LONG).show();
                //Session is null let's just leave the screen.
                finish();
                return;
            }
            if (sessionId == 0) {
                startSession();
            }
        }

        /**
         * Same cleanup as onBeforeUnbind: listeners off, session paused, loader detached.
         */
        @Override
        public void onDisconnected(ClientServiceApi api) {
            logger.trace("");
            // A null api skips all cleanup; serviceBound is left as it is and only onStop clears
            // it.
            if (api != null) {
                api.unregisterListener(emptyClientCallback);
                api.unregisterSessionListener(sessionCallback);
                sessionConnector.removeBuilderListener();
                serviceConnection.unregisterHostListener(transferDataSource.getLoader());
            }
        }

        /**
         * Undoes the four registrations made in onBound so the service holds no listener from this
         * activity after unbinding.
         */
        @Override
        public void onBeforeUnbind(ClientServiceApi api) {
            logger.trace("");
            if (api != null) {
                api.unregisterListener(emptyClientCallback);
                api.unregisterSessionListener(sessionCallback);
                sessionConnector.removeBuilderListener();
                serviceConnection.unregisterHostListener(transferDataSource.getLoader());
            }
        }
    }

    /**
     * State machine for the progress bar above the browser. setState makes the new state apply its
     * visibility at once, so Idle and Hidden hide the bar and Active shows and refreshes it.
     * Start, stop and progress events go to the current state, which may switch states; for
     * example Active receiving remaining 0 calls onTransferStop and moves to Hidden.
     */
    private class ProgressController {
        private ProgressBar progressBar;
        private ProgressState state;

        ProgressController(ProgressBar progressBar) {
            this.progressBar = progressBar;
            setState(new IdleProgressState());
        }

        /**
         * onHideState is the state's show hook despite its name: it sets the visibility that
         * belongs to the new state.
         */
        private void setState(ProgressState state) {
            this.state = state;
            this.state.onHideState(this);
        }

        private void onProgressUpdate(TransferProgressModel progressModel) {
            state.onProgressChanged(this, progressModel);
        }

        private void onTransferStart() {
            state.onEnterState(this);
        }

        private void onTransferStop() {
            state.onExitState(this);
        }

        private abstract class ProgressState {
            public void onEnterState(ProgressController context) {}
            public void onProgressChanged(ProgressController context, TransferProgressModel progressModel) {}
            public void onExitState(ProgressController context) {}
            public void onHideState(ProgressController context) {}
        }

        /**
         * Starting state. The first progress update decides between Active, when items remain, and
         * Hidden; explicit start and stop events go straight to Active or Hidden.
         */
        private class IdleProgressState extends ProgressState {
            @Override
            public void onProgressChanged(ProgressController context, TransferProgressModel progressModel) {
                ProgressState state;
                if (progressModel.getRemaining() > 0) {
                    state = new ActiveProgressState();
                } else {
                    state = new HiddenProgressState();
                }
                context.setState(state);
            }
            @Override
            public void onEnterState(ProgressController context) {
                context.setState(new ActiveProgressState());
            }
            @Override
            public void onExitState(ProgressController context) {
                context.setState(new HiddenProgressState());
            }
            @Override
            public void onHideState(ProgressController context) {
                context.setVisibility(View.GONE);
            }
        }

        /**
         * Ignores progress and stop events; only a transfer start makes the bar visible again.
         */
        private class HiddenProgressState extends ProgressState {
            @Override
            public void onEnterState(ProgressController context) {
                context.setState(new ActiveProgressState());
            }
            @Override
            public void onHideState(ProgressController context) {
                context.setVisibility(View.GONE);
            }
        }

        /**
         * Updates the bar on each model change; a stop moves to Hidden, and a repeated start is
         * ignored.
         */
        private class ActiveProgressState extends ProgressState {
            @Override
            public void onProgressChanged(ProgressController context, TransferProgressModel progressModel) {
                context.updateProgress(progressModel);
            }
            @Override
            public void onExitState(ProgressController context) {
                context.setState(new HiddenProgressState());
            }
            /**
             * Entering Active shows the bar and fills it at once from the current session's model,
             * without waiting for the next update.
             */
            @Override
            public void onHideState(ProgressController context) {
                context.setVisibility(View.VISIBLE);
                if (currentSession != null) {
                    context.updateProgress(currentSession.getJniClient());
                }
            }
        }

        private void setVisibility(int visibility) {
            progressBar.setVisibility(visibility);
        }

        /**
         * Stops the bar first, so the bar hides while the dialog shows the details. It reads
         * currentSession's cache store, so it expects a connected session.
         */
        private void showProgressDialog() {
            onTransferStop();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
            progressDialogFragment.setSessionId(sessionId);
            progressDialogFragment.setCacheStore(currentSession.getCacheStore());
            Bundle bundle = new Bundle();
            bundle.putSerializable(ServerBean.class.getSimpleName(), serverBean);
            progressDialogFragment.setArguments(bundle);
            progressDialogFragment.show(fragmentManager, PROGRESS_DIALOG_TAG);
        }

        /**
         * Tints layer 1 of the bar's LayerDrawable with the fail or normal color and sets the
         * whole-number percent. When nothing remains it stops the bar and reloads the current
         * browser.
         */
        private void updateProgress(TransferProgressModel progressModel) {
            float percent = progressModel.getPercent();
            boolean isFailed = progressModel.isFailed();
            int remaining = progressModel.getRemaining();
            // Update progress bar subProgress color
            Drawable progressDrawable = progressBar.getProgressDrawable();
            LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
            // Layer 1 is the progress layer that is recolored; the cast assumes the drawable has
            // at least two layers.
            Drawable drawableChild = layerDrawable.getDrawable(1);
            drawableChild.setColorFilter(getResources().getColor(isFailed ? R.color.progress_fail_color : R.color.progress_color), PorterDuff.Mode.SRC_IN);
            // The float percent is truncated, so 42.9 shows as 42.
            progressBar.setProgress((int) percent);
            // Remaining 0 ends the transfer view: the bar goes to Hidden and the browser reloads
            // to show the result.
            if (remaining == 0) {
                onTransferStop();
                resetCurrentFragment();
            }
        }
    }

    /**
     * Storage permission flow built as states: Initial hides everything, Granted shows the browser
     * and connects, and Request and Settings show the no-permission view. onStart triggers the
     * current state's enter step, the grant button its exit step, and permission results choose
     * the next state.
     */
    private class PermissionController {
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        static final int STORAGE_PERMISSION_REQUEST = 1;
        private View noPermissionView;
        private View fragmentContainer;
        private PermissionState state;

        PermissionController(View noPermissionView, View fragmentContainer) {
            this.noPermissionView = noPermissionView;
            this.fragmentContainer = fragmentContainer;
            setState(new InitialState());
        }

        private void setState(PermissionState state) {
            this.state = state;
            this.state.onShowState(this);
        }

        private void setGrantedState() {
            setState(new GrantedState());
        }

        private void setRequestState() {
            setState(new RequestState());
        }

        private void setSettingsState() {
            setState(new SettingsState());
        }

        private void enterCurrentState() {
            state.onEnterState(this);
        }

        private void exitCurrentState() {
            state.onExitState(this);
        }

        /**
         * Checks only READ_EXTERNAL_STORAGE. Without it, the current state's enter step runs, and
         * every state except Granted asks for permission. With it, the picker or the stored tab is
         * shown, and then Granted binds the service.
         */
        private void checkPermission() {
            if (ActivityCompat.checkSelfPermission(FileTransferActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Example: on first launch the state is Initial, so this asks for permission; the
                // answer arrives in onRequestPermissionsResult.
                enterCurrentState();
            } else {
                // titleOverride still set from before the restart means the destination picker was
                // open, so it is reopened from the stored tab.
                if (isTitleOverride()) {
                    showTransferFragment(true);
                } else {
                    // A stored remote tab gives index 1; local or an unknown value gives 0.
                    int tabIndex = 1;
                    switch (appPreferences.getUserLastStayFileTab()) {
                        case LAST_STAY_TAB_FILE_LOCAL:
                            tabIndex = 0;
                            break;
                        case LAST_STAY_TAB_FILE_REMOTE:
                            tabIndex = 1;
                            break;
                        default:
                            tabIndex = 0;
                            break;
                    }
                    if (tabIndex == 0) {
                        showFragment(MAIN_FRAGMENT_LOCAL_FILE, true, false);
                    } else {
                        showFragment(MAIN_FRAGMENT_REMOTE_FILE, true, false);
                    }
                    tabLayout.getTabAt(tabIndex).select();
                }
                // Entered on every start with permission, so each start shows the browser and
                // binds the service again.
                setState(new GrantedState());
            }
        }

        /**
         * Requests read and write together, and only on M and above; older versions ask nothing at
         * run time.
         */
        private void requestStoragePermission() {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_REQUEST);
            }
        }

        /**
         * Opens this app's details page in system settings, the only route once asking again is
         * blocked.
         */
        private void openAppSettings() {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }

        private void setNoPermissionVisibility(int visibility) {
            noPermissionView.setVisibility(visibility);
        }

        private void setFragmentVisibility(int visibility) {
            fragmentContainer.setVisibility(visibility);
        }

        private abstract class PermissionState {
            void onEnterState(PermissionController context) {}
            void onExitState(PermissionController context) {}
            void onShowState(PermissionController context) {}
        }

        /**
         * Hides both containers until the first check decides what to show; entering it requests
         * permission.
         */
        private class InitialState extends PermissionState {
            @Override
            void onEnterState(PermissionController context) {
                context.requestStoragePermission();
            }

            @Override
            void onExitState(PermissionController context) {}

            @Override
            void onShowState(PermissionController context) {
                context.setNoPermissionVisibility(View.GONE);
                context.setFragmentVisibility(View.GONE);
            }
        }

        private class GrantedState extends PermissionState {
            @Override
            void onEnterState(PermissionController context) {}

            @Override
            void onExitState(PermissionController context) {}

            /**
             * Order matters: startSession() runs before bind(), so on the first start serviceBound
             * is still false and it returns at once. The real start then comes from
             * onBound.
             */
            @Override
            void onShowState(PermissionController context) {
                context.setNoPermissionVisibility(View.GONE);
                context.setFragmentVisibility(View.VISIBLE);
                startSession();
                serviceConnection.bind(FileTransferActivity.this);
                serviceConnection.startService();
            }
        }

        /**
         * Shown after a plain denial; both the start check and the grant button ask again.
         */
        private class RequestState extends PermissionState {
            @Override
            void onEnterState(PermissionController context) {
                context.requestStoragePermission();
            }

            @Override
            void onExitState(PermissionController context) {
                context.requestStoragePermission();
            }

            @Override
            void onShowState(PermissionController context) {
                context.setNoPermissionVisibility(View.VISIBLE);
                context.setFragmentVisibility(View.GONE);
            }
        }

        /**
         * Shown after a denial with asking again blocked; the grant button opens settings, while
         * the start check still calls the request.
         */
        private class SettingsState extends PermissionState {
            @Override
            void onEnterState(PermissionController context) {
                context.requestStoragePermission();
            }

            @Override
            void onExitState(PermissionController context) {
                context.openAppSettings();
            }

            @Override
            void onShowState(PermissionController context) {
                context.setNoPermissionVisibility(View.VISIBLE);
                context.setFragmentVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives a progress dialog that the FragmentManager recreated the transfer items and failed
     * flag saved before recreation. Live session wiring follows later in onSessionConnected.
     */
    private void restoreProgressDialog(Bundle savedInstanceState) {
        logger.trace("");
        if (savedInstanceState == null) {
            return;
        }
        // Present only when the dialog was open at save time.
        ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (fragment != null) {
            // Saved only when the list was non-empty; when absent, the dialog keeps its own
            // contents.
            ArrayList<TransferItem> items = (ArrayList<TransferItem>) savedInstanceState.getSerializable(TransferItem.class.getSimpleName());
            boolean hasFailed = savedInstanceState.getBoolean(hasFailedTrackingKey);
            if (items!= null && items.size() > 0) {
                fragment.setTransferItems(items, hasFailed);
            }
        }
    }
}
