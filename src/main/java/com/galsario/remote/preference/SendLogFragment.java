/*
 * Shows a send-log screen whose buttons open a feedback email and whose underlined link opens the
 * newest file in the log directory, and mirrors the state of a log upload in its views. onCreate
 * picks the UploadAction. For an anonymous upload it uses a LogUploadStateTask, which resolves the
 * account's region first and then hands over to a LogUploadTask. Otherwise it uses a LogUploadTask
 * for the signed-in account. onStart and onStop attach and detach the current action's observers,
 * which post their view changes to the UI thread. The uploadTask and progressing fields are shared
 * with the inner classes and changed through synchronized setters, and the last successful upload
 * id lives in per-account preferences.
 */
package com.galsario.remote.preference;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.api.UploadLogRequest;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.AccountItem;
import com.galsario.remote.AppContext;
import com.galsario.remote.FeedbackEmailSender;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.login2.FulongContext;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.region.RegionBean;
import com.galsario.remote.region.RegionManager;
import com.galsario.remote.region2.GlobalLookUp.LookUpRequestArgument;
import com.galsario.remote.region2.GlobalLookUp.LookUpState;
import com.galsario.remote.region2.GlobalLookUp.Purpose;
import com.galsario.remote.region2.RegionModel;
import com.galsario.remote.utils.upload.UploadTask;
import com.galsario.remote.utils.upload.UploadTaskManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendLogFragment extends Fragment {
    private final Logger log = LoggerFactory.getLogger("ST-Main");

    private TextView  openLogView;
    private TextView  sendEmailDesc;
    private TextView  sendLogDesc;
    private Button    sendEmailButton;
    private Button    sendLogButton;
    private ProgressBar   uploadProgress;
    private TextView  uploadStateText;
    private TextView  uploadingText;

    private UploadIdStore uploadIdStore;

    /**
     * The current action. It can be replaced while running, for example when a LogUploadStateTask
     * installs a LogUploadTask once the region is known.
     */
    private UploadAction uploadTask;
    /**
     * Whether an upload was running. It is saved across recreation and read when a region lookup
     * finishes, to decide whether the upload starts on its own.
     */
    private boolean progressing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.trace("");
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);
        // "mProgress" must match the key written in onSaveInstanceState(). The restored flag decides whether a
        // finished region lookup goes on to start the upload.
        if (savedInstanceState != null) {
            progressing = savedInstanceState.getBoolean("mProgress");
        }

        // Missing arguments count as a non-anonymous upload.
        boolean bAnonymousUpload = getArguments() != null && getArguments().getBoolean(
                "ARGUMENT_KEY_ANONYMOUS_UPLOAD");

        AccountItem account = null;

        AppPreferences prefs = new AppPreferences(getContext().getApplicationContext());
        if (bAnonymousUpload) {
            // Region
            account = new AccountItem.AccountItemBuilder().setPassword("MVeciveddeviceVM").setEmail(
                    "anonymous@vendor.example").setReadOnly(false).build();

            final LookUpRequestArgument request = new LookUpRequestArgument.Builder().setAccount(
                    account.email).setFqdn(prefs.getFqdn()).setPurpose(Purpose.SIGNIN).setVersion(
                    "3.4.8.0").build();

            // When a region is already cached for the email, the constructor itself installs a
            // LogUploadTask. The null check then keeps that task instead of replacing it with the
            // lookup task.
            LogUploadStateTask stateTask = new LogUploadStateTask(account,
                    ((RemoteApp) getActivity().getApplicationContext()).getApiClient(), request);
            if (uploadTask == null) {
                setUploadTask(stateTask);
            }
        } else {
            LoginController2 loginController = ((RemoteApp) getActivity().getApplicationContext()).getSettings();
            account = loginController.getAccount();
            // Without a usable session, the app logs out, restarts and finishes this activity, and
            // the method returns before any upload action or id store is set up.
            if (loginController.isLoginNeeded() || account == null) {
                // Back to login
                ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(
                        false, true, false);
                getActivity().finish();
                return;
            }

            AppContext appContext = ((RemoteApp) getContext().getApplicationContext()).getAppConfig();

            setUploadTask(new LogUploadTask(getContext(), account, appContext.getFulongContext()));
        }
        // The upload id is kept in the account's own preferences, so each account sees its own
        // last id.
        uploadIdStore = new SharedPrefUploadIdStore(new UserPrefs(getContext(), account).getPrefs());
    }

    @Override
    public void onDestroy() {
        log.trace("");
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        log.trace("");
        super.onActivityCreated(savedInstanceState);

        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                R.string.settings_send_log);

        // Views are found through getActivity().findViewById, so this must run after onCreateView
        // has added the layout to the activity, which onActivityCreated guarantees.
        bindViews();
        setupListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        log.trace("");
        return inflater.inflate(R.layout.settings_send_log, container, false);
    }

    private void bindViews() {
        uploadStateText = (TextView) getActivity().findViewById(R.id.upload_state);
        uploadingText = (TextView) getActivity().findViewById(R.id.uploading);
        sendLogButton = (Button) getActivity().findViewById(R.id.send_debug_log);
        uploadProgress = (ProgressBar) getActivity().findViewById(
                R.id.upload_progressBar);
        sendEmailButton = (Button) getActivity().findViewById(R.id.send_debug_log_email);
        sendLogDesc = (TextView) getActivity().findViewById(R.id.send_debug_log_desc);
        sendEmailDesc = (TextView) getActivity().findViewById(R.id.send_debug_log_email_desc);
        openLogView = (TextView) getActivity().findViewById(R.id.open_log);
        // The underline flag is ORed into the existing paint flags so the text looks like a link
        // without losing its other flags.
        openLogView.setPaintFlags(openLogView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void setupListeners() {
        // The upload button is relabelled for email and the separate email row is hidden. As a
        // result, both click handlers send an email and neither starts an upload.
        sendLogDesc.setText(R.string.upload_log_by_email_desc);
        sendLogButton.setText(R.string.send_debug_log_email);
        sendEmailDesc.setVisibility(View.GONE);
        sendEmailButton.setVisibility(View.GONE);
        sendLogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendLogByEmail();
            }
        });
        sendEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendLogByEmail();
            }
        });
        openLogView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLogFile();
            }
        });
    }

    private void openLogFile() {
        File logDir = ((RemoteApp) getContext().getApplicationContext()).getLogDirectory();
        if (logDir == null) {
            return;
        }

        // listFiles returns null for a path that is not a readable directory, and the check below
        // covers that as well as an empty directory.
        File[] files = logDir.listFiles();
        if (logDir.exists() && files != null && files.length > 0) {
            // Get last modified log file
            Arrays.sort(files, new Comparator() {
                @Override
                public boolean equals(Object obj) {
                    return false;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles(File file1, File file2) {
                    final long diff = file1.lastModified() - file2.lastModified();
                    if (diff > 0) {
                        return -1;
                    } else if (diff == 0) {
                        return 0;
                    }
                    return 1;
                }
            });
            Intent i = new Intent();
            File file = files[0];
            // Takes the text after the last dot. For a name with no dot, lastIndexOf gives -1, so
            // the whole name is used. An unknown extension leaves mimetype null.
            String fileExtension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

            i.setAction(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationInfo().packageName + ".provider",
                        file);
            } else uri = Uri.fromFile(file);
            i.setDataAndType(uri, mimetype);
            // Gives the receiving viewer temporary read access to the content URI.
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), getString(R.string.no_open_file_activity_found),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendLogByEmail() {
        Locale locale = Locale.getDefault();

        // Locale.US keeps the timestamp digits ASCII on any device. Hyphens replace colons in the
        // time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
        String subject = getString(R.string.contact_email_subject,
                formatter.format(new Date()));
        String appName = getString(R.string.app_title);
        // The format arguments follow the placeholder order of contact_email_body: app title, the
        // fixed version string and number, manufacturer, model, Android release, product, device,
        // hardware, then the default locale's language and country.
        String body = getString(R.string.contact_email_body, appName, "3.4.4.1",
                88895, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
                Build.PRODUCT, Build.DEVICE, Build.HARDWARE, locale.getLanguage(), locale.getCountry());
        FeedbackEmailSender.sendFeedbackEmail(getActivity(), body, false, subject);
    }

    @Override
    public void onStart() {
        log.trace("");
        super.onStart();
        // Re-attaches the action's observers so state changes reach the views again. onStop
        // detaches them, so a stopped fragment gets no view updates.
        if (uploadTask != null) {
            uploadTask.resume();
        }
    }

    @Override
    public void onStop() {
        log.trace("");
        super.onStop();
        if (uploadTask != null) {
            uploadTask.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putBoolean("mProgress", progressing);
    }

    /**
     * Synchronized on the fragment, the same lock setUploadTask uses.
     */
    private synchronized void setProgressing(boolean mode) {
        progressing = mode;
    }

    /**
     * A shared lifecycle for both actions. start begins the work and attaches observers, resume
     * only attaches observers, and pause only detaches them without stopping the work.
     */
    abstract private class UploadAction {
        public abstract void start();

        public abstract void resume();

        public abstract void pause();
    }

    /**
     * Looks up the region for the account through the RegionManager's lookup model and turns a
     * finished lookup into a LogUploadTask aimed at that region's API.
     */
    private class LogUploadStateTask extends UploadAction {

        private final LookUpRequestArgument request;
        private final RegionManager sessionManager;

        private AccountItem account;

        public LogUploadStateTask(AccountItem account,
                                  RegionManager sessionManager,
                                  LookUpRequestArgument request) {
            log.trace("");
            this.account = account;
            this.sessionManager = sessionManager;
            this.request = request;

            // If a region is already known for the email, the constructor builds a client for the
            // region's default API URL with the account's credentials and installs the upload task
            // at once.
            RegionBean bean = sessionManager.findRegion(account.email);

            if (bean != null) {
                account.serverUrl = bean.getDefaultRegionInfo().getApi();

                final ApiConfig api = FulongContext.getInstance(null).buildClient()
                        .setUrl(UrlUtils.toHttpUrl(account.serverUrl)).build();
                api.getClient().setCredentials(account.email, account.password);

                setUploadTask(new LogUploadTask(getActivity(), account, api));
            }
        }

        @Override
        public void start() {
            ((RegionModel) sessionManager.getLookup()).addObserver(stateObserver);
            sessionManager.requestLookup(request);
        }

        /**
         * Called once a lookup has finished. It returns null when no region is found for the
         * email. Otherwise it builds the client, detaches this task's lookup observer and installs
         * the new upload task in the fragment.
         */
        public UploadAction getTask() {
            RegionBean bean = sessionManager.findRegion(account.email);
            LogUploadTask LogUploadTask = null;
            if (bean != null) {
                account.serverUrl = bean.getDefaultRegionInfo().getApi();

                final ApiConfig api = FulongContext.getInstance(null).buildClient()
                        .setUrl(UrlUtils.toHttpUrl(account.serverUrl)).build();
                api.getClient().setCredentials(account.email, account.password);

                LogUploadTask = new LogUploadTask(getActivity(), account, api);

                // Stops this state task from receiving further lookup states now that it is being
                // replaced.
                pause();
                setUploadTask(LogUploadTask);

            }
            return LogUploadTask;
        }

        @Override
        public void resume() {
            if (sessionManager != null) {
                ((RegionModel) sessionManager.getLookup()).addObserver(stateObserver);
            }
        }

        @Override
        public void pause() {
            if (sessionManager != null) {
                ((RegionModel) sessionManager.getLookup()).deleteObserver(stateObserver);
            }
        }

        /**
         * Receives region lookup states. View updates are posted with runOnUiThread and dropped if
         * getActivity() returns null.
         */
        private RegionModel.RegionObserver stateObserver = new RegionModel.RegionObserver() {
            @Override
            public void onState(final LookUpState state, int errcode, DiscoveryErrorInfo message) {
                super.onState(state, errcode, message);
                log.trace("state:{}", state);
                if (getActivity() == null) return;

                // The stored id is read on the observer's thread and captured for the posted
                // runnable. It is empty until an upload has succeeded.
                final String strUploadId = uploadIdStore.getId();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (state) {
                            case ST_STARTING:
                                uploadProgress.setVisibility(View.VISIBLE);
                                uploadingText.setVisibility(View.VISIBLE);
                                uploadStateText.setVisibility(View.GONE);
                                sendLogButton.setEnabled(false);
                                break;

                            case ST_UNINIT:
                                uploadProgress.setVisibility(View.GONE);
                                uploadingText.setVisibility(View.GONE);
                                uploadStateText.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(strUploadId)) {
                                    uploadStateText.setText(getString(R.string.upload_suc, strUploadId));
                                }

                                sendLogButton.setEnabled(true);
                                break;
                            case ST_STARTED:
                                // ST_STARTED means the lookup finished. The upload starts by
                                // itself only when the restored progressing flag is true.
                                // Otherwise, and also when no region was found, the idle view
                                // shows the last upload id if one exists.
                                UploadAction task = getTask();
                                if (task != null) {
                                    if (progressing) {
                                        uploadProgress.setVisibility(View.VISIBLE);
                                        uploadingText.setVisibility(View.VISIBLE);
                                        uploadStateText.setVisibility(View.GONE);
                                        sendLogButton.setEnabled(false);
                                        task.start();
                                    } else {
                                        uploadProgress.setVisibility(View.GONE);
                                        uploadingText.setVisibility(View.GONE);
                                        uploadStateText.setVisibility(View.VISIBLE);
                                        if (!TextUtils.isEmpty(strUploadId)) {
                                            uploadStateText.setText(getString(R.string.upload_suc, strUploadId));
                                        }

                                        sendLogButton.setEnabled(true);
                                    }
                                } else {
                                    uploadProgress.setVisibility(View.GONE);
                                    uploadingText.setVisibility(View.GONE);
                                    uploadStateText.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(strUploadId)) {
                                        uploadStateText.setText(getString(R.string.upload_suc, strUploadId));
                                    }

                                    sendLogButton.setEnabled(true);
                                }
                                break;

                            case ST_STOPPED:
                            // Stopped and failed lookups both show upload_failed with a fixed
                            // argument and re-enable the button.
                            case FAILED:
                                uploadStateText.setText(getString(R.string.upload_failed, "glu"));
                                uploadProgress.setVisibility(View.GONE);
                                uploadingText.setVisibility(View.GONE);
                                uploadStateText.setVisibility(View.VISIBLE);
                                sendLogButton.setEnabled(true);
                                break;
                            default:
                        }
                    }
                });
            }
        };
    }

    /**
     * Wraps an UploadTask held by the app's UploadTaskManager under the account's email, and maps
     * that task's states onto the screen.
     */
    private class LogUploadTask extends UploadAction {

        private final File logFile;
        private final UploadTaskManager taskManager;
        private final AccountItem account;
        private final ApiConfig api;
        private UploadTask uploadTask;

        public LogUploadTask(Context context, AccountItem account, ApiConfig api) {
            super();
            log.trace("");
            this.taskManager = ((RemoteApp) getContext().getApplicationContext()).getCache();
            // The log directory is what the upload builder receives as its log file.
            this.logFile = ((RemoteApp) getContext().getApplicationContext()).getLogDirectory();
            this.account = account;
            // Reattaches to an upload already registered for this email, so a recreated fragment
            // keeps following the same running task.
            this.uploadTask = taskManager.getTask(account.email);
            this.api = api;
        }

        @Override
        public void start() {
            if (uploadTask == null) {
                try {
                    // A forced upload with the user reason. If adding the task throws, the error
                    // is logged and uploadTask stays null, so nothing is started.
                    uploadTask = taskManager.addTask(account.email,
                            new UploadTask.UploadTaskBuilder().setLogFile(
                                    logFile)
                                    .setApiConfig(api)
                                    .setReason(UploadLogRequest.UploadReason.UPLOAD_RESON_USER)
                                    .setForced(true)
                                    .build());
                } catch (Exception e) {
                    log.error("UploadLogFileManger add task exception:\n", e);
                }
            }

            if (uploadTask != null) {
                // The observer is attached before start so the first state change reaches the
                // views.
                uploadTask.addObserver(observer);
                uploadTask.start();
            }
        }

        @Override
        public void resume() {
            if (uploadTask != null) {
                uploadTask.addObserver(observer);
            }
        }

        @Override
        public void pause() {
            if (uploadTask != null) {
                uploadTask.deleteObserver(observer);
            }
        }

        /**
         * Maps upload task states onto the views on the UI thread. Does nothing if getActivity() returns
         * null.
         */
        private final Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Here uploadTask is this class's UploadTask field, which shadows the
                        // fragment's UploadAction field of the same name.
                        if (uploadTask == null) {
                            String strUploadId = uploadIdStore.getId();
                            if (!TextUtils.isEmpty(strUploadId)) {
                                uploadStateText.setText(getString(R.string.upload_suc, strUploadId));
                            }
                            return;
                        }


                        String strUploadId = uploadIdStore.getId();

                        switch (uploadTask.getState()) {
                            case INIT:
                                uploadProgress.setVisibility(View.GONE);
                                uploadingText.setVisibility(View.GONE);
                                uploadStateText.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(strUploadId)) {
                                    uploadStateText.setText(getString(R.string.upload_suc, strUploadId));
                                }
                                sendLogButton.setEnabled(true);
                                break;
                            case STARTING:
                            // Starting, running and stopping all show the progress views and
                            // disable the button.
                            case STOPPING:
                            case STARTED:
                                uploadProgress.setVisibility(View.VISIBLE);
                                uploadingText.setVisibility(View.VISIBLE);
                                uploadStateText.setVisibility(View.GONE);
                                sendLogButton.setEnabled(false);
                                break;
                            // STOPPED is the end state. It clears progressing so a recreated
                            // fragment does not restart the upload. It then removes the task from
                            // the manager, so a later LogUploadTask for this email builds a fresh
                            // task instead of reattaching to this finished one.
                            case STOPPED:
                                uploadProgress.setVisibility(View.GONE);
                                uploadingText.setVisibility(View.GONE);
                                uploadStateText.setVisibility(View.VISIBLE);
                                sendLogButton.setEnabled(true);
                                setProgressing(false);
                                if (uploadTask.isSuccess()) {
                                    String strId = uploadTask.getUploadId();
                                    uploadIdStore.setId(strId);
                                    uploadStateText.setText(getString(R.string.upload_suc, strId));
                                } else {
                                    if (uploadTask.getErrorCode() != null) {
                                        // The error code is shown in hex, for example 255 becomes
                                        // "0xff". A null code clears the text.
                                        uploadStateText.setText(getString(R.string.upload_failed, "0x"
                                                + Integer.toHexString(uploadTask.getErrorCode())));
                                    } else {
                                        uploadStateText.setText("");
                                    }
                                }

                                ((RemoteApp) getContext().getApplicationContext()).getCache().removeTask(
                                        account.email, uploadTask);
                                break;
                            default:
                        }
                    }
                });
            }
        };
    }

    /**
     * Stores the last upload id under one preference key. The empty default is what the
     * TextUtils.isEmpty checks read as "no upload yet". apply writes asynchronously.
     */
    private class SharedPrefUploadIdStore implements UploadIdStore {
        private final SharedPreferences prefs;

        public SharedPrefUploadIdStore(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public String getId() {
            return prefs.getString("SP_KEY_UPLOAD_LOG_ID", "");
        }

        @Override
        public void setId(String id) {
            prefs.edit().putString("SP_KEY_UPLOAD_LOG_ID", id).apply();
        }
    }

    public interface UploadIdStore {
        String getId();

        void setId(String id);
    }

    /**
     * Only swaps the reference. A caller switching away from a running action pauses it first, as
     * getTask does.
     */
    private synchronized void setUploadTask(UploadAction task) {
        log.trace("");
        if (uploadTask != task) {
            uploadTask = task;
        }
    }
}
