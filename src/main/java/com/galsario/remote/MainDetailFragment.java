/*
 * Shows one remote computer's details and admin actions in a dialog fragment, and runs those
 * actions against the server. onCreate checks the login, reads a ServerListItem from the arguments
 * and re-attaches listeners to dialogs restored by the fragment manager. onCreateView binds the
 * views, fills them from the cached ServerBean, builds the resolution spinner and starts a
 * ServerDetailTask. Each task reports through a listener that posts numbered messages to
 * DetailHandler, which fills the views, updates action states and shows progress or hint dialogs.
 * Every action runs through a confirmation dialog tagged in the activity's fragment manager. The
 * taskType field is shared state: executeTask sets it before a task starts, taskCallback reads it
 * when the result arrives and then clears it.
 */
package com.galsario.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.json.FulongServerDetailJson;
import com.galsario.fulong.json.FulongServerJson;
import com.galsario.fulong.task.DeleteComputerTask;
import com.galsario.fulong.task.DisconnectSessionTask;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.RebootTask;
import com.galsario.fulong.task.RenameTask;
import com.galsario.fulong.task.ServerDetailTask;
import com.galsario.fulong.task.UpdateNoteTask;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.Resolutions.Resolution;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.binding.ComputerDetailBinding;
import com.galsario.remote.dialog.MessageDialogFragment;
import com.galsario.remote.dialog.NoteDialog;
import com.galsario.remote.dialog.ProgressDialogFragment2;
import com.galsario.remote.dialog.RenameDialog;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.server.ServerStorage;
import com.galsario.remote.server.ServerStorageImpl;
import com.galsario.remote.utils.ComputerIconHelper;
import com.galsario.remote.utils.NetworkUtils;
import com.galsario.remote.utils.RecentSessionTracker;
import com.galsario.remote.wake.WakeAgent;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expects a ServerListItem under the argument key "ServerListItem". Without it, populateDetails
 * leaves the cached fields empty and never requests details, so every action stays disabled.
 */
public class MainDetailFragment extends DialogFragment {

    /**
     * Each ALERT_TYPE value has two roles. It is the fragment-manager tag of its confirmation
     * dialog, so at most one dialog of each type is open. It is also the key AlertListenerFactory
     * maps to that dialog's positive-button listener, both when the dialog is built and when
     * restoreAlertListener re-attaches it after recreation.
     */
    private static final String ALERT_TYPE_DELETE_COMPUTER = "ALERT_TYPE_DELETE_COMPUTER";
    private static final String ALERT_TYPE_CLEAR_CREDENTIALS = "ALERT_TYPE_CLEAR_CREDENTIALS";
    private static final String ALERT_TYPE_RESTART_STREAMER = "ALERT_TYPE_RESTART_STREAMER";
    private static final String ALERT_TYPE_NORMAL_REBOOT = "ALERT_TYPE_NORMAL_REBOOT";
    private static final String ALERT_TYPE_SAFE_MODE_REBOOT = "ALERT_TYPE_SAFE_MODE_REBOOT";
    private static final String ALERT_TYPE_DISCONNECT_SESSION = "ALERT_TYPE_DISCONNECT_SESSION";

    /**
     * executeTask stores these values in taskType while a task is in flight. taskCallback and
     * getTaskTitle switch on them to decide how to handle and label the result.
     */
    private static final String FULONG_TASK_TYPE_GET_STREAMER_DETAIL = "FULONG_TASK_TYPE_GET_STREAMER_DETAIL";
    private static final String FULONG_TASK_TYPE_RESTART = "FULONG_TASK_TYPE_RESTART";
    private static final String FULONG_TASK_TYPE_NORMAL_REBOOT = "FULONG_TASK_TYPE_NORMAL_REBOOT";
    private static final String FULONG_TASK_TYPE_DISCONNECT_SESSION = "FULONG_TASK_TYPE_DISCONNECT_SESSION";
    private static final String FULONG_TASK_TYPE_SAFE_REBOOT = "FULONG_TASK_TYPE_SAFE_REBOOT";

    /**
     * Bundle keys for the title and message carried by hint messages 3 and 6 to DetailHandler.
     */
    private static final String HINT_ALERT_TITLE = "HINT_ALERT_TITLE";
    private static final String HINT_ALERT_MESSAGE = "HINT_ALERT_MESSAGE";

    /**
     * Created in onCreateView and used only for the disconnect button. setDisconnectEnabled checks
     * it for null because the flag can be set before any view exists.
     */
    private ComputerDetailBinding binding;

    private TextView deviceText;
    private TextView versionLabelText;
    private TextView addressLabelText;
    private TextView deviceNameText;
    private TextView osText;
    private TextView osVersionText;
    private TextView logonUserText;
    private TextView logonUserInfoText;
    private TextView userActivityText;
    private TextView userActivityInfoText;
    private TextView accountText;
    private TextView groupText;
    private TextView editNoteText;
    private ImageButton expandButton;

    private TextView versionText;
    private TextView addressText;
    private TextView titleText;
    private ImageButton nameEditButton;
    private TextView accountNameText;
    private TextView groupNameText;

    private TextView historyText;
    private TextView lastSessionText;

    private TextView statusLabelText;
    private TextView statusText;

    private ImageView logoImage;

    /**
     * Header area; its touch listener in populateDetails dismisses the dialog on a downward swipe.
     */
    private View coordinatorLayout;
    private Spinner resolutionSpinner;
    private ProgressBar progressBar;
    /**
     * DetailHandler created in onCreate, so it runs on the thread that called onCreate. Task
     * results reach the views only through its numbered messages or posted runnables, and
     * onDestroy clears its queue.
     */
    private Handler handler;
    private Button wakeUpButton;

    private ImageView deleteComputerImage;
    private TextView deleteComputerText;

    private ImageView clearCredentialsImage;
    private TextView clearCredentialsText;
    private ImageView restartStreamerImage;
    private TextView restartStreamerText;
    private ImageView normalRebootImage;
    private TextView normalRebootText;
    private ImageView safeRebootImage;
    private TextView safeRebootText;

    private View deleteComputerItem;
    private View clearCredentialsItem;
    private View restartStreamerItem;
    private View normalRebootItem;
    private View safeRebootItem;

    /**
     * Account from LoginController2. A null value makes onCreate log out and finish the activity
     * before any other field is set up.
     */
    private AccountItem account;
    /**
     * Set only when the hosting context implements SessionLauncher; otherwise it stays null.
     */
    private ServerListFragment.SessionLauncher callback;

    /**
     * Holds the computer shown here. taskCallback also stores the latest server detail on it, the
     * spinner stores the chosen resolution, and ClearCredentialsListener resets it before it is
     * written back through serverItemTracker.
     */
    private ServerListItem serverItem;

    /**
     * Every flag starts false, so each action is inert until updateActions applies a detail
     * response. The click listener checks the flags again before opening any confirmation.
     */
    private boolean deleteEnabled = false;
    private boolean clearCredentialsEnabled = false;
    private boolean restartStreamerEnabled = false;
    private boolean normalRebootEnabled = false;
    private boolean safeRebootEnabled = false;
    /**
     * Starts true. The expand button flips it together with the visibility of the detail rows and
     * the button icon.
     */
    private boolean expanded = true;
    private boolean disconnectEnabled = false;

    /**
     * Storage keyed by the account email. It loads the item before the spinner chooses a selection
     * and saves it after a resolution change or a credentials reset.
     */
    private ServerStorage serverItemTracker;
    private UserPrefs userPreferences;

    /**
     * The spinner adapter is built from this list, so a spinner position is also an index here.
     * resolutionSelectedListener depends on that match. Only setupResolutionSpinner adds to it.
     */
    private final List<ResolutionItem> resolutions = new ArrayList<>();

    private String serverName;
    /**
     * Null until the first executeTask call. It is set just before each task runs and reset to ""
     * once taskCallback has handled the result.
     */
    private String taskType;
    private String note;

    /**
     * These four fields are shared by the header and note touch listeners. A gesture is judged on
     * ACTION_UP by lastY - downY, the vertical distance from the touch-down point to the last
     * move.
     */
    float downX = 0;
    float downY = 0;
    float lastX = 0;
    float lastY = 0;
    /**
     * Note text given to the note dialog. It is filled from the detail response and replaced after
     * a successful note update.
     */
    private String adminNote = "";

    /**
     * Fragment-manager tags. A lookup by tag shows whether a dialog is already open, lets the
     * confirm listeners read what the user typed, and lets restoreDialogListeners find dialogs
     * after recreation.
     */
    private final static String noteDialogTag= "NoteDialogTag";
    private final static String wakeUpHintTag = "RemoteWakeHintTag";
    private final static String wakeUpResultTag = "RemoteWakeResultTag";
    private final static String renameDialogTag= "RenameDialogTag";
    private final static String progressDialogTag = "ProgressDialogTag";
    private final static String hintDialogTag = "HintDialogTag";


    public boolean getDeleteEnabled() { return deleteEnabled; }
    public void setDeleteEnabled(boolean enabled) { this.deleteEnabled = enabled; }

    public boolean getRestartStreamerEnabled() { return restartStreamerEnabled; }
    public void setRestartStreamerEnabled(boolean enabled) { this.restartStreamerEnabled = enabled; }

    public boolean getNormalRebootEnabled() { return normalRebootEnabled; }
    public void setNormalRebootEnabled(boolean enabled) { this.normalRebootEnabled = enabled; }

    public boolean getDisconnectEnabled() { return disconnectEnabled; }
    /**
     * Unlike the other setters, this one also enables or disables the button itself. The other
     * flags only affect colours, which updateActions paints.
     */
    public void setDisconnectEnabled(boolean enabled) {
        this.disconnectEnabled = enabled;
        if (binding != null) {
            binding.disconnectButton.setEnabled(enabled);
        }
    }

    public String getTaskType() { return taskType; }
    public void setTaskType(String taskType) { this.taskType = taskType; }

    public boolean getSafeRebootEnabled() { return safeRebootEnabled; }
    public void setSafeRebootEnabled(boolean enabled) { this.safeRebootEnabled = enabled; }

    public boolean getClearCredentialsEnabled() { return clearCredentialsEnabled; }
    public void setClearCredentialsEnabled(boolean enabled) { this.clearCredentialsEnabled = enabled; }


    public void setServerName(String name) { this.serverName = name; }
    public void setNote(String note) { this.note = note; }

    private final Logger logger = LoggerFactory.getLogger("ST-Remote");

    /**
     * Builds the current-session text. Every active session of the five types becomes a (display
     * block, raw connectedAt) pair; the pairs are ordered by time and joined. With no sessions it
     * falls back to an online-since or offline-since line.
     */
    private void updateStatus(FulongServerDetailJson.FulongServerInfo serverInfo) {
        FulongServerDetailJson.Sessions sessions = serverInfo.getSessions();
        StringBuilder builder = new StringBuilder();
        List<Map.Entry<String, String>> entries = new ArrayList<>();

        if (sessions != null) {
            String remote = getString(R.string.remote_session);
            addSessionEntries(sessions.getRemote(), remote, entries);
            String file = getString(R.string.file_session);
            addSessionEntries(sessions.getFile(), file, entries);
            String chat = getString(R.string.chat_session);
            addSessionEntries(sessions.getChat(), chat, entries);
            String cmpt = getString(R.string.cmpt_session);
            addSessionEntries(sessions.getCmpt(), cmpt, entries);
            String diagnosis = getString(R.string.diagnosis_session);
            addSessionEntries(sessions.getDiagnosis(), diagnosis, entries);

            // Compares the raw connectedAt strings. For fixed-width "yyyy-MM-dd HH:mm:ss" text
            // this is time order, earliest first. Each connectedAt must be non-null here, because
            // compareTo is called on it.
            Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> entry, Map.Entry<String, String> t1) {
                    return entry.getValue().compareTo(t1.getValue());
                }
            });

            for (Map.Entry<String, String> entry : entries) {
                builder.append(entry.getKey());
            }
        }
        // Each block ends in "\n\n", so cutting two characters removes only the final blank line:
        // "A\n\nB\n\n" becomes "A\n\nB".
        if (builder.length() > 0) {
            builder.delete(builder.length() - 2, builder.length());
        }
        String statusString = builder.toString();
        // An empty text means no session was listed. An online computer then shows online_since
        // with onlineSince; an offline one shows offline_since with lastActivityAt. Both times are
        // converted from GMT by formatLocalTime.
        boolean hasSession = true;
        if (TextUtils.isEmpty(statusString)) {
            hasSession = false;
            boolean isOnline = serverInfo.isOnline();
            String time = formatLocalTime(isOnline ? serverInfo.getOnlineSince() : serverInfo.getLastActivityAt());
            statusString = getString(isOnline ? R.string.online_since : R.string.offline_since) + " " + time;
        }

        // The disconnect button appears only when at least one session is listed.
        binding.disconnectButton.setVisibility(hasSession ? View.VISIBLE : View.GONE);

        statusText.setText(statusString);
    }

    /**
     * Adds nothing for a null or empty list. Each key is the three-line block shown to the user,
     * e.g. "Remote (12:00 local)\nop\n\n". The value keeps the raw connectedAt for sorting, since
     * the formatted local time would not sort reliably.
     */
    private void addSessionEntries(
            List<FulongServerDetailJson.FulongServerSession> fulongServerSessionList,
            String sessionType,
            List<Map.Entry<String, String>> entries){
        if (fulongServerSessionList == null || fulongServerSessionList.size() == 0) {
            return;
        }
        for (FulongServerDetailJson.FulongServerSession session : fulongServerSessionList) {
            String sessionTime = session.getConnectedAt();
            String operator = session.getConnectedBy();
            String content = sessionType + " (" + formatLocalTime(sessionTime) + ")\n" + operator + "\n\n";
            entries.add(new AbstractMap.SimpleEntry<>(content, sessionTime));
        }
    }

    /**
     * Builds the last-session text from the remote, chat, file and cmpt entries, in that order.
     * formatSession returns "" for each null entry, so missing types leave no gap.
     */
    private void bindLastSessions(FulongServerDetailJson.FulongServerInfo serverInfo) {
        FulongServerDetailJson.FulongServerSessions sessions = serverInfo.getLastSessions();
        String sessionString = getString(R.string.not_available);
        if (sessions != null) {
            StringBuilder builder = new StringBuilder();

            FulongServerDetailJson.FulongServerSession session = sessions.getRemote();
            String sessionType = getString(R.string.remote_session);
            String sessionDuration = getString(R.string.session_duration);
            String string = formatSession(session, sessionType, sessionDuration);
            builder.append(string);

            sessionType = getString(R.string.chat_session);
            string = formatSession(sessions.getChat(), sessionType, sessionDuration);
            builder.append(string);
            sessionType = getString(R.string.file_session);
            string = formatSession(sessions.getFile(), sessionType, sessionDuration);
            builder.append(string);
            sessionType = getString(R.string.cmpt_session);
            string = formatSession(sessions.getCmpt(), sessionType, sessionDuration);
            builder.append(string);
            // Each block ends in "\n\n". Deleting one character leaves the whole text ending in a
            // single newline. When all four entries are null the builder stays empty and
            // not_available is shown.
            if(builder.length() > 0){
                builder.delete(builder.length() - 1, builder.length());
            }
            String trimString = builder.toString();
            if(!TextUtils.isEmpty(trimString)){
                sessionString = trimString;
            }
        }
        lastSessionText.setText(sessionString);
    }

    /**
     * Returns "" for a null session. Otherwise it returns the type with the local connect time,
     * then the duration label with hh:mm:ss, then the operator and a blank line. A duration of
     * 3725 is shown as "01:02:05".
     */
    private String formatSession(FulongServerDetailJson.FulongServerSession session, String sessionType, String sessionDuration) {
        StringBuilder builder = new StringBuilder();
        if(session != null){
            builder.append(sessionType).append(" ").append("(")
                    .append(formatLocalTime(session.getConnectedAt()))
                    .append(")").append("\n");
            builder.append(sessionDuration).append(" ")
                    .append(formatDuration(session.getDuration())).append("\n");
            builder.append(session.getConnectedBy()).append("\n\n");
        }
        return builder.toString();
    }

    /**
     * Derives each action flag from the detail's actions and then greys out the icon and label of
     * each disabled action. Delete and disconnect are enabled only when their action exists and is
     * not readOnly; a null detail or missing action disables them.
     */
    private void updateActions(FulongServerDetailJson fulongServerDetailJson) {
        List<FulongServerDetailJson.FulongServerAction.ActionOptions> options = new ArrayList<>();
        if(fulongServerDetailJson != null && fulongServerDetailJson.getActions() != null
                && fulongServerDetailJson.getActions().getDelete() != null){
            setDeleteEnabled(!fulongServerDetailJson.getActions().getDelete().isReadOnly());
        }else{
            setDeleteEnabled(false);
        }

        if(fulongServerDetailJson != null && fulongServerDetailJson.getActions() != null
                && fulongServerDetailJson.getActions().getDisconnect() != null){
            setDisconnectEnabled(!fulongServerDetailJson.getActions().getDisconnect().isReadOnly());
        }else{
            setDisconnectEnabled(false);
        }


        // Clearing credentials only resets local data in ClearCredentialsListener, so it does not
        // depend on the server's actions.
        setClearCredentialsEnabled(true);

        // These hold "disabled" (true) by default. Each one becomes the reboot action's readOnly
        // flag only when an option of that mode is listed. Example: options that list only
        // REMOTE_REBOOT, with readOnly false, enable normal reboot and leave restart and safe
        // reboot disabled.
        boolean restart = true;
        boolean normalReboot = true;
        boolean safeReboot = true;

        if (fulongServerDetailJson != null && fulongServerDetailJson.getActions() != null
                && fulongServerDetailJson.getActions().getReboot() != null
                && fulongServerDetailJson.getActions().getReboot().getOptions() != null) {
            for (FulongServerDetailJson.FulongServerAction.ActionOptions option : fulongServerDetailJson.getActions().getReboot().getOptions()) {
                FulongServerDetailJson.FulongServerAction.ActionRebootModeEnum mode =
                        FulongServerDetailJson.FulongServerAction.ActionRebootModeEnum.parse(option.getMode());
                // Options whose mode parses to null are skipped and change no flag.
                if (mode == null) continue;
                switch (mode) {
                    case REMOTE_RESTART:
                        restart = fulongServerDetailJson.getActions().getReboot().isReadOnly();
                        break;
                    case REMOTE_REBOOT:
                        normalReboot = fulongServerDetailJson.getActions().getReboot().isReadOnly();
                        break;
                    case REMOTE_RESTART_SAFE:
                        safeReboot = fulongServerDetailJson.getActions().getReboot().isReadOnly();
                        break;
                }
            }
        }
        setRestartStreamerEnabled(!restart);
        setNormalRebootEnabled(!normalReboot);
        setSafeRebootEnabled(!safeReboot);

        // Drawable tinting needs API 21. On older devices only the label colour shows the state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            deleteComputerImage.getDrawable().setTint(getDeleteEnabled() ? Color.BLACK : Color.GRAY);
            clearCredentialsImage.getDrawable().setTint(getClearCredentialsEnabled() ? Color.BLACK : Color.GRAY);
            restartStreamerImage.getDrawable().setTint(getRestartStreamerEnabled() ? Color.BLACK : Color.GRAY);
            normalRebootImage.getDrawable().setTint(getNormalRebootEnabled() ? Color.BLACK : Color.GRAY);
            safeRebootImage.getDrawable().setTint(getSafeRebootEnabled() ? Color.BLACK : Color.GRAY);
        }

        deleteComputerText.setTextColor(getDeleteEnabled() ? Color.BLACK : Color.GRAY);
        clearCredentialsText.setTextColor(getClearCredentialsEnabled() ? Color.BLACK : Color.GRAY);
        restartStreamerText.setTextColor(getRestartStreamerEnabled() ? Color.BLACK : Color.GRAY);
        normalRebootText.setTextColor(getNormalRebootEnabled() ? Color.BLACK : Color.GRAY);
        safeRebootText.setTextColor(getSafeRebootEnabled() ? Color.BLACK : Color.GRAY);
    }

    /**
     * Parses the server's time as GMT and formats it again in the device's default zone with the
     * same pattern. On a device nine hours ahead of GMT, 12:00:00 becomes 21:00:00. Null input
     * gives the not_available string; a parse failure is logged and gives "".
     */
    private String formatLocalTime(String utcTime) {
        if(utcTime == null) return getString(R.string.not_available);
        SimpleDateFormat info = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        info.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getDefault());
        String result = "";
        try {
            result = format.format(info.parse(utcTime));
        } catch (ParseException e) {
            logger.warn("convertToCurrentTimezoneTime exception:\n", e);
        }
        return result;
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds. For 3725: hour 1 gives "01:",
     * then 3725 % 3600 = 125 and 125 / 60 = 2 gives "02:", and 125 % 60 = 5 gives "05", so the
     * result is "01:02:05". Hours are not capped: 360000 gives "100:00:00".
     */
    private String formatDuration(long duration) {
        StringBuffer buffer = new StringBuffer();
        long hour = duration / 3600;
        buffer.append(hour < 10 ? "0" : "").append(hour).append(":");
        long minute = duration % 3600 / 60;
        buffer.append(minute < 10 ? "0" : "").append(minute).append(":");
        long second = duration % 3600 % 60;
        buffer.append(second < 10 ? "0" : "").append(second);
        return buffer.toString();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Applies task results to the UI on the handler's thread. Message codes: 1 detail loaded, 2
     * show progress, 3 network hint, 4 new title after rename, 5 saved note, 6 task error hint.
     * Messages carry data only in their Bundle; message 1 reads the stored detail from serverItem.
     */
    private class DetailHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 1: {
                    // When getContext() returns null the response is dropped and the views are not touched.
                    if (getContext() == null) {
                        logger.warn("Get server detail info null context");
                        break;
                    }

                    // taskCallback stored the detail on serverItem before sending message 1, and
                    // it is read back here. The code assumes getInfo and isOnline are non-null.
                    FulongServerDetailJson fulongServerDetailJson = serverItem.getServerDetail();
                    FulongServerDetailJson.FulongServerInfo serverInfo = fulongServerDetailJson.getInfo();
                    FulongServerJson.FulongOSLogon logon = serverInfo.getOsLogonInfo();
                    boolean isOnline = serverInfo.isOnline().booleanValue();

                    ServerBean serverBean = serverItem.getServer();
                    if (serverBean == null) {
                        logger.warn("handleMessage MSG_GET_SERVER_DETAIL illegal target serverBean");
                    }

                    // The title and serverName come from the cached ServerBean's name, or "" when
                    // the bean is missing.
                    String info = "";
                    if (serverBean != null)
                        info = serverBean.getMacName();
                    titleText.setText(info);
                    setServerName(info);
                    groupNameText.setText(serverItem.getLabel());

                    // The rename button starts grey and disabled in onCreateView. Only a rename
                    // action that exists and is writable enables it here; nothing in this case
                    // disables it again.
                    if (fulongServerDetailJson.getActions() != null && fulongServerDetailJson.getActions().getRename() != null && !fulongServerDetailJson.getActions().getRename().isReadOnly()) {
                        if (Build.VERSION.SDK_INT >= 21) { nameEditButton.getDrawable().setTint(Color.BLACK); }
                        nameEditButton.setEnabled(true);
                    }

                    // Any exception while reading the note is logged, and adminNote keeps its
                    // previous value.
                    try { adminNote = fulongServerDetailJson.getInfo().getAdminNote(); }
                    catch (Exception e) { logger.warn("get note exception \n: {}", e); }
                    // The note text gets a click handler only when the note action is writable;
                    // otherwise tapping it does nothing.
                    if (fulongServerDetailJson.getActions() != null && fulongServerDetailJson.getActions().getNote() != null && !fulongServerDetailJson.getActions().getNote().isReadOnly()) {
                        editNoteText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showNoteDialog(adminNote);
                            }
                        });
                    }

                    // Copies the logon data into the cached ServerBean. The logon-user line and
                    // the isLogon check below then reflect this response rather than the list
                    // data.
                    if (logon != null) {
                        serverBean.setLogonDomain(logon.getDomain());
                        serverBean.setLogonUser(logon.getUser());
                        serverBean.setLogon(Boolean.TRUE == logon.getLogonNow());
                    }
                    serverBean.setMacOnline(isOnline);

                    logonUserInfoText.setText(serverBean.getLogonUser());

                    String osVersion = serverInfo.getOsVersion();
                    osVersionText.setText(TextUtils.isEmpty(osVersion) ? getString(R.string.not_available) : osVersion);

                    // Activity line: logged on with a known idle time gives the inactive prefix
                    // plus the time, e.g. 90 seconds gives "00:01:30". Logged on without an idle
                    // time gives user_active. Not logged on gives not_available.
                    String userActivity = getString(R.string.user_active);
                    String userInactivePre = getString(R.string.user_inactive);
                    Long duration = null;
                    if (serverBean.isLogon()) {
                        duration = serverInfo.getIdleTime();
                        if (duration != null) {
                            userActivity = userInactivePre + formatDuration(duration);
                        }
                    } else {
                        userActivity = getString(R.string.not_available);
                    }
                    userActivityInfoText.setText(userActivity);

                    String note = serverInfo.getAdminNote();
                    editNoteText.setText(TextUtils.isEmpty(note) ? getString(R.string.add_note_hint) : note);

                    setNote(serverInfo.getAdminNote());

                    versionText.setText(serverInfo.getVersion());

                    addressText.setText(serverInfo.getIpAddr());

                    bindLastSessions(serverInfo);


                    updateStatus(serverInfo);

                    // The wake button is visible only while the computer is offline, and enabled
                    // only when the wakeup action is writable. A click first opens the wake hint
                    // dialog.
                    wakeUpButton.setVisibility(isOnline ? View.GONE : View.VISIBLE);
                    wakeUpButton.setOnClickListener(wakeUpClickListener);
                    boolean wakeEnabled = fulongServerDetailJson.getActions() != null
                            && fulongServerDetailJson.getActions().getWakeup() != null
                            && !fulongServerDetailJson.getActions().getWakeup().isReadOnly();
                    wakeUpButton.setEnabled(wakeEnabled);

                    // Must run before the listener below is attached, so the flags it checks match
                    // this response.
                    updateActions(fulongServerDetailJson);

                    // One listener serves all five action rows and the disconnect button, choosing
                    // by view id. It captures isOnline from this response, so restart and reboot
                    // confirmations open only if the computer was online at the last detail load.
                    // Disabled or offline clicks do nothing.
                    View.OnClickListener itemListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.disconnect_button: {
                                    if (!getDisconnectEnabled()) break;

                                    String msgBeforeComputerName = getString(R.string.force_disconnect_session_message_pre);
                                    String disconnectMsg = msgBeforeComputerName;
                                    // The confirmation names the current operator when connectedBy
                                    // is present; otherwise it uses the generic pre-message.
                                    if (!TextUtils.isEmpty(serverInfo.getConnectedBy())) {
                                        disconnectMsg = getString(R.string.force_disconnect_session_message, serverInfo.getConnectedBy());
                                    }
                                    showAlertDialog(
                                            getString(R.string.force_disconnect_title),
                                            disconnectMsg,
                                            ALERT_TYPE_DISCONNECT_SESSION);
                                } break;


                                case R.id.delete_computer_action_item: {
                                    if (!getDeleteEnabled()) break;;
                                    showAlertDialog(getString(R.string.delete_computer_title), getString(R.string.delete_computer_message), ALERT_TYPE_DELETE_COMPUTER);
                                } break;
                                case R.id.clear_credentials_action_item: {
                                    if (!getClearCredentialsEnabled()) break;
                                    showAlertDialog(getString(R.string.clear_credentials_title), getString(R.string.clear_credentials_message), ALERT_TYPE_CLEAR_CREDENTIALS);
                                } break;
                                case R.id.restart_streamer_action_item: {
                                    if (!getRestartStreamerEnabled()) break;
                                    if (isOnline) {
                                        showAlertDialog(getString(R.string.restart_streamer_title), getString(R.string.restart_streamer_message), ALERT_TYPE_RESTART_STREAMER);
                                    }
                                } break;

                                case R.id.normal_reboot_streamer_action_item: {
                                    if (!getNormalRebootEnabled()) break;
                                    if (isOnline) {
                                        showAlertDialog(getString(R.string.normal_reboot_title), getString(R.string.normal_reboot_message), ALERT_TYPE_NORMAL_REBOOT);
                                    }
                                } break;

                                case R.id.safe_mode_reboot_streamer_action_item: {
                                    if (!getSafeRebootEnabled()) break;
                                    if (isOnline) {
                                        showAlertDialog(getString(R.string.safe_reboot_title), getString(R.string.safe_reboot_message), ALERT_TYPE_SAFE_MODE_REBOOT);
                                    }
                                } break;
                            }
                        }
                    };

                    deleteComputerItem.setOnClickListener(itemListener);
                    clearCredentialsItem.setOnClickListener(itemListener);
                    restartStreamerItem.setOnClickListener(itemListener);
                    normalRebootItem.setOnClickListener(itemListener);
                    safeRebootItem.setOnClickListener(itemListener);
                    binding.disconnectButton.setOnClickListener(itemListener);

                    // Hides the loading spinner only after every field and listener has been set.
                    progressBar.setVisibility(View.GONE);
                } break;

                // executeTask sends this just before starting a reboot-type task, so the progress
                // dialog opens on the handler's thread.
                case 2: {
                    String msgTaskInExecution = getString(R.string.execute_on_progress);
                    showProgressDialog(msgTaskInExecution);
                } break;

                // Sent by executeTask when the network check fails; the task is not started.
                case 3: {
                    Bundle bd = msg.getData();
                    showHintDialog(
                            (String) bd.get(HINT_ALERT_TITLE),
                            (String) bd.get(HINT_ALERT_MESSAGE));
                } break;

                // Sent after a successful RenameTask. Only the title view changes; the serverName
                // field keeps its old value.
                case 4: {
                    Bundle bd = msg.getData();
                    String newName = bd.getString(UPDATE_COMPUTER_NAME_NEW_NAME);
                    titleText.setText(newName);
                } break;

                // Sent after a successful UpdateNoteTask. An empty note shows the add_note_hint
                // text, and the progress dialog opened by noteDialogListener is closed.
                case 5: {
                    if (getContext() == null) {
                        logger.warn("Edit computer note null context");
                        break;
                    }

                    Bundle bd = msg.getData();
                    String newNote = bd.getString(EDIT_COMPUTER_NOTE_NEW_NOTE);
                    editNoteText.setText(TextUtils.isEmpty(newNote) ? getString(R.string.add_note_hint) : newNote);
                    dismissProgressDialog();
                } break;

                // Sent by taskCallback when a task returns a code other than 2. The title comes
                // from getTaskTitle and the message from the task's error info.
                case 6: {
                    Bundle bd = msg.getData();
                    showHintDialog(
                            bd.getString(HINT_ALERT_TITLE),
                            bd.getString(HINT_ALERT_MESSAGE));
                } break;
            }
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MainDetailFragment(){
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        // The handler is created before the login check because onDestroy calls
        // removeCallbacksAndMessages on it without checking for null.
        handler = new DetailHandler();
        RemoteApp app = (RemoteApp) getActivity().getApplicationContext();
        LoginController2 loginController = app.getSettings();
        account = loginController.getAccount();
        // When a login is needed or no account exists, the app logs out and the activity finishes.
        // userPreferences then stays null, and onCreateView returns null instead of building
        // views.
        if (loginController.isLoginNeeded() || account == null) {
            ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(false, true, false);
            getActivity().finish();
            return;
        }
        userPreferences = new UserPrefs(getContext(), account);
        serverItemTracker = new ServerStorageImpl(account.email);
        // Without arguments serverItem stays null, and every later action and task returns early.
        if (getArguments() != null) { serverItem = (ServerListItem)getArguments().getSerializable("ServerListItem"); }
        // Listener fields are not saved with state. Dialogs that the fragment manager recreated
        // need their listeners attached again here.
        restoreDialogListeners(savedInstanceState);
    }

    /**
     * Looks up every view field except nameEditButton, which onCreateView sets. Must run before
     * populateDetails and setDetailVisibility, which use these fields.
     */
    public void bindViews(View view) {
        deviceText = (TextView) view.findViewById(R.id.detail_text_device);
        deviceNameText = (TextView) view.findViewById(R.id.detail_text_device_name);
        osText = (TextView) view.findViewById(R.id.detail_text_os);
        osVersionText = (TextView) view.findViewById(R.id.detail_text_os_version);
        logonUserText = (TextView) view.findViewById(R.id.detail_text_logon_user);
        logonUserInfoText = (TextView) view.findViewById(R.id.detail_text_logon_user_info);
        userActivityText = (TextView) view.findViewById(R.id.detail_text_user_activity);
        userActivityInfoText = (TextView) view.findViewById(R.id.detail_text_user_activity_info);
        accountText = (TextView) view.findViewById(R.id.detail_text_account);
        groupText = (TextView) view.findViewById(R.id.detail_text_group);
        editNoteText = (TextView) view.findViewById(R.id.detail_edit_note);
        expandButton = (ImageButton) view.findViewById(R.id.server_info_expand_button);
        versionLabelText = (TextView) view.findViewById(R.id.detail_text_version);
        versionText = (TextView) view.findViewById(R.id.detail_text_version_value);
        addressLabelText = (TextView) view.findViewById(R.id.detail_text_address);
        addressText = (TextView) view.findViewById(R.id.detail_text_address_value);

        historyText = (TextView) view.findViewById(R.id.detail_text_history);
        lastSessionText = (TextView) view.findViewById(R.id.detail_text_last_session_info);

        statusLabelText = (TextView) view.findViewById(R.id.detail_text_status);
        statusText = (TextView) view.findViewById(R.id.detail_text_status_value);

        titleText = (TextView)view.findViewById(R.id.detail_text_title);
        accountNameText = (TextView) view.findViewById(R.id.detail_text_account_name);
        groupNameText = (TextView) view.findViewById(R.id.detail_text_group_name);
        progressBar = (ProgressBar) view.findViewById(R.id.server_info_progress);
        resolutionSpinner = (Spinner) view.findViewById(R.id.resolution_spinner);
        logoImage = (ImageView) view.findViewById(R.id.detail_image_logo);
        wakeUpButton = (Button)view.findViewById(R.id.wake_up_button);
        coordinatorLayout = view.findViewById(R.id.header_coordinator_layout);

        deleteComputerImage = view.findViewById(R.id.delete_computer_action_image);
        deleteComputerText = view.findViewById(R.id.delete_computer_action_textview);

        clearCredentialsImage = view.findViewById(R.id.clear_credentials_action_image);
        clearCredentialsText = view.findViewById(R.id.clear_credentials_action_textview);

        restartStreamerImage = view.findViewById(R.id.restart_streamer_action_image);
        restartStreamerText = view.findViewById(R.id.restart_streamer_action_textview);

        normalRebootImage = view.findViewById(R.id.normal_reboot_streamer_action_image);
        normalRebootText = view.findViewById(R.id.normal_reboot_streamer_action_textview);

        safeRebootImage = view.findViewById(R.id.safe_mode_reboot_streamer_action_image);
        safeRebootText = view.findViewById(R.id.safe_mode_reboot_streamer_action_textview);

        deleteComputerItem = view.findViewById(R.id.delete_computer_action_item);
        clearCredentialsItem = view.findViewById(R.id.clear_credentials_action_item);
        restartStreamerItem = view.findViewById(R.id.restart_streamer_action_item);
        normalRebootItem = view.findViewById(R.id.normal_reboot_streamer_action_item);
        safeRebootItem = view.findViewById(R.id.safe_mode_reboot_streamer_action_item);
    }

    /**
     * Fills the views at once from the cached ServerBean, then starts the detail request that
     * message 1 later uses to refresh them. The logon rows are made visible only when the display
     * preference asks for them.
     */
    private void populateDetails() {
        if (userPreferences.isServersDisplayShowLogonUserMode()) {
            logonUserInfoText.setVisibility(View.VISIBLE);
            logonUserText.setVisibility(View.VISIBLE);
        }

        if (serverItem != null) {
            ServerBean serverBean = serverItem.getServer();
            if (serverBean != null) {
                String deviceName = serverBean.getHostName();
                deviceNameText.setText(TextUtils.isEmpty(deviceName) ? getString(R.string.not_available) : deviceName);

                logonUserInfoText.setText(serverBean.getLogonUser());

                titleText.setText(serverBean.getMacName());
                // ComputerIconHelper chooses the icon from both the bean and the item.
                logoImage.setImageResource(ComputerIconHelper.getComputerIcon(serverBean, serverItem));
            } else {
                logger.warn("initView illegal target serverBean");
            }

            if (account != null) { accountNameText.setText(account.email); }
            groupNameText.setText(serverItem.getLabel());
            // Builds the spinner before the detail request; the request is sent only when a
            // serverItem exists.
            setupResolutionSpinner(serverItem);
            executeTask(FULONG_TASK_TYPE_GET_STREAMER_DETAIL);
        }
        // Swiping down on the header dismisses the dialog
        coordinatorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        lastX = downX;
                        lastY = downY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A downward move of more than 25 pixels between touch-down and the last
                        // move dismisses the dialog. Returning true keeps every header touch
                        // inside this listener.
                        if (lastY - downY > 0 && Math.abs(lastY - downY) > 25 ){
                            dismiss();
                        }else if ((lastY - downY < 0) && (Math.abs(lastY - downY) > 25 )){
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Starts one server task for the current computer. It needs a serverItem with a ServerBean.
     * Without a network it sends hint message 3 and starts nothing. Otherwise it sets taskType
     * first, so taskCallback can identify the result, and then starts the task.
     */
    public void executeTask(String currentTask) {
        if (serverItem == null || serverItem.getServer() == null) {
            logger.warn("executeStreamerDetailTask Illegal mCurrentServerItem or getServer");
            return;
        }

        ServerBean serverBean = serverItem.getServer();
        AppContext appContext = ((RemoteApp) getContext().getApplicationContext()).getAppConfig();
        String targetId = serverBean.getMacUid();

        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            Message errorMessage = handler.obtainMessage(3);
            Bundle errorBundle = new Bundle();
            errorBundle.putString(HINT_ALERT_TITLE, getString(R.string.network_unavailable_title));
            errorBundle.putString(HINT_ALERT_MESSAGE, getString(R.string.network_unavailable_message));
            errorMessage.setData(errorBundle);
            handler.sendMessage(errorMessage);
        } else {
            switch (currentTask) {
                case FULONG_TASK_TYPE_RESTART: {
                    setTaskType(FULONG_TASK_TYPE_RESTART);
                    // The three reboot variants differ only in the mode value passed to RebootTask
                    // and in the task type stored. Each sends message 2 for the progress dialog
                    // before execute.
                    RebootTask rebootTask = new RebootTask(
                            appContext.getFulongContext(),
                            targetId, 1);
                    rebootTask.setRequestListener(taskCallback);
                    handler.obtainMessage(2).sendToTarget();
                    rebootTask.execute();
                } break;

                case FULONG_TASK_TYPE_NORMAL_REBOOT: {
                    setTaskType(FULONG_TASK_TYPE_NORMAL_REBOOT);
                    RebootTask rebootTask = new RebootTask(
                            appContext.getFulongContext(),
                            targetId, 2);
                    rebootTask.setRequestListener(taskCallback);
                    handler.obtainMessage(2).sendToTarget();
                    rebootTask.execute();
                } break;

                case FULONG_TASK_TYPE_SAFE_REBOOT: {
                    setTaskType(FULONG_TASK_TYPE_SAFE_REBOOT);
                    RebootTask rebootTask = new RebootTask(
                            appContext.getFulongContext(),
                            targetId, 3);
                    rebootTask.setRequestListener(taskCallback);
                    handler.obtainMessage(2).sendToTarget();
                    rebootTask.execute();
                } break;

                // Disconnect and the detail fetch open no progress dialog; taskCallback still
                // posts a dismissal, which finds nothing to close.
                case FULONG_TASK_TYPE_DISCONNECT_SESSION: {
                    setTaskType(FULONG_TASK_TYPE_DISCONNECT_SESSION);
                    DisconnectSessionTask disconnectSessionTask = new DisconnectSessionTask(appContext.getFulongContext(), targetId);
                    disconnectSessionTask.setRequestListener(taskCallback);
                    disconnectSessionTask.execute();
                } break;

                case FULONG_TASK_TYPE_GET_STREAMER_DETAIL: {
                    setTaskType(FULONG_TASK_TYPE_GET_STREAMER_DETAIL);
                    ServerDetailTask detailTask = new ServerDetailTask(appContext.getFulongContext(), targetId);
                    detailTask.setRequestListener(taskCallback);
                    detailTask.execute();
                } break;
            }
        }
    }

    /**
     * Maps the current taskType to the title used in error hints. The detail fetch and any other
     * value give "". A switch on a String needs a non-null value, so taskType must be set before
     * this runs.
     */
    public String getTaskTitle() {
        String taskTitle = "";
        switch (getTaskType()) {
            case FULONG_TASK_TYPE_RESTART:
                taskTitle = getString(R.string.restart_streamer_title);
                break;
            case FULONG_TASK_TYPE_NORMAL_REBOOT:
                taskTitle = getString(R.string.normal_reboot_title);
                break;
            case FULONG_TASK_TYPE_SAFE_REBOOT:
                taskTitle = getString(R.string.safe_reboot_title);
                break;
            case FULONG_TASK_TYPE_DISCONNECT_SESSION:
                taskTitle = getString(R.string.force_disconnect_title);
                break;
            case FULONG_TASK_TYPE_GET_STREAMER_DETAIL:
                taskTitle = "";
                break;
        }
        return taskTitle;
    }

    /**
     * Shared result listener for every task started by executeTask. It tells results apart by
     * taskType, not by the task argument. Code 2 means success, but only the detail fetch acts on
     * it; a successful reboot or disconnect just closes progress. Other codes become hint message
     * 6. An HTTP failure shows no hint.
     */
    private FulongTask.FulongRequestListener taskCallback = new FulongTask.FulongRequestListener() {
        @Override
        public void onResult(FulongTask task, int resultCode, boolean httpSuccess) {
            if (httpSuccess) {
                CommandQueue commandQueue = CommandQueue.getInstance();
                DiscoveryErrorInfo errorInfo;
                errorInfo = task.getErrorInfo();
                // An empty string stands in when the task has no error info. CommandQueue receives
                // this text and the task status after every HTTP-successful result, whether it
                // succeeded or failed.
                String errorMessage = errorInfo == null?"":errorInfo.getMessage();
                String currentTask = getTaskType();

                if (resultCode == 2) {
                    switch (currentTask) {
                        case FULONG_TASK_TYPE_GET_STREAMER_DETAIL: {
                            // The cast holds because taskType names the detail fetch. The detail
                            // is stored on serverItem before message 1 is queued, so the handler
                            // reads the new value.
                            FulongServerDetailJson fulongServerDetailJson = ((ServerDetailTask)task).getServerDetail();
                            serverItem.setServerDetail(fulongServerDetailJson);
                            handler.obtainMessage(1).sendToTarget();
                        } break;
                    }
                } else {
                    Message errorMessageInfo = handler.obtainMessage(6);
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString(HINT_ALERT_TITLE, getTaskTitle());
                    errorBundle.putString(HINT_ALERT_MESSAGE, errorMessage);
                    errorMessageInfo.setData(errorBundle);
                    handler.sendMessage(errorMessageInfo);
                }
                commandQueue.setError(errorMessage);
                commandQueue.setStatus(task.getStatus());
            }
            // These run even when HTTP failed, so the progress dialog closes and taskType is
            // cleared to empty after every result. The dismissal queues behind message 2, which
            // shows the dialog.
            handler.post(() -> dismissProgressDialog());
            setTaskType("");
        }
    };

    /**
     * Pairs a Resolution with its label; the spinner shows the labels in this list's order.
     */
    private class ResolutionItem {
        Resolution resolution;
        String label;
        public ResolutionItem() {}
    }

    /**
     * Uses position as an index into resolutions, stores the chosen Resolution on serverItem and
     * saves the item through serverItemTracker.
     */
    private AdapterView.OnItemSelectedListener resolutionSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            ResolutionItem selecteddItem = resolutions.get(position);
            Resolution res =  selecteddItem.resolution;
            if (serverItem != null) {
                serverItem.setResolution(res);
                if (serverItemTracker != null) {
                    serverItemTracker.writeItem(getContext(), serverItem);
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Reads the stored item first, so the saved resolution is on serverItem before the selection
     * is chosen. The resolution list and the label list are paired by index and must stay the same
     * length and order.
     */
    private void setupResolutionSpinner(ServerListItem serverItem) {
        if (serverItemTracker != null) {
            serverItemTracker.readItem(getContext(), serverItem);
        }
        List<Resolution> boundres = Arrays.asList(
                Resolution.RESOLUTION_800_600,
                Resolution.RESOLUTION_1024_768,
                Resolution.RESOLUTION_CLIENT_NATIVE,
                Resolution.RESOLUTION_SERVER_NATIVE);

        List<Resolution> resolutionKeys = new ArrayList<>(boundres);
        List<Integer> labelsForKeys = Arrays.asList(
                R.string.resolution_800_600,
                R.string.resolution_1024_768,
                R.string.resolution_client_native,
                R.string.resolution_server_native);

        List<Integer> newLabels = new ArrayList<>(labelsForKeys);

        for (int i = 0; i < resolutionKeys.size(); i++) {
            ResolutionItem tmp = new ResolutionItem();
            tmp.resolution = resolutionKeys.get(i);
            tmp.label = getContext().getResources().getString(newLabels.get(i));
            resolutions.add(tmp);
        }

        String labels[] = new String[resolutions.size()];
        for (int i = 0; i < resolutions.size(); ++i) {
            labels[i] = resolutions.get(i).label;
        }

        ArrayAdapter resolutionAdapter = new ArrayAdapter<>(getContext(), R.layout.resolution_list_spinner, labels);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(resolutionSelectedListener);
        // Selects the saved resolution. If it is not in the list, it selects
        // ServerBean.defaultResolution. If that is absent too, the spinner keeps its first entry.
        boolean found = false;
        for (int i = 0; i < resolutions.size(); ++i) {
            if (resolutions.get(i).resolution.equals(serverItem.getResolution())) {
                resolutionSpinner.setSelection(i);
                found = true;
                break;
            }
        }
        if (!found) {
            Resolution defRes = ServerBean.defaultResolution;
            for (int i = 0; i < resolutions.size(); ++i) {
                if (resolutions.get(i).resolution.equals(defRes)) {
                    resolutionSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Applies one visibility to every detail row. The logon rows are then forced GONE whenever the
     * preference hides them, whatever the argument.
     */
    public void setDetailVisibility(int visibility) {
        deviceText.setVisibility(visibility);
        deviceNameText.setVisibility(visibility);
        osText.setVisibility(visibility);
        osVersionText.setVisibility(visibility);
        logonUserText.setVisibility(visibility);
        logonUserInfoText.setVisibility(visibility);
        userActivityText.setVisibility(visibility);
        userActivityInfoText.setVisibility(visibility);
        accountText.setVisibility(visibility);
        accountNameText.setVisibility(visibility);
        groupText.setVisibility(visibility);
        groupNameText.setVisibility(visibility);

        versionLabelText.setVisibility(visibility);
        versionText.setVisibility(visibility);

        addressLabelText.setVisibility(visibility);
        addressText.setVisibility(visibility);

        historyText.setVisibility(visibility);
        lastSessionText.setVisibility(visibility);

        statusLabelText.setVisibility(visibility);
        statusText.setVisibility(visibility);

        if (!userPreferences.isServersDisplayShowLogonUserMode()) {
            logonUserText.setVisibility(View.GONE);
            logonUserInfoText.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the messages and runnables queued so far, so results that arrived before destruction
     * never reach the released views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("");
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Keeps the host as the session launcher only if it implements that interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ServerListFragment.SessionLauncher) {
            callback = (ServerListFragment.SessionLauncher) context;
        }
    }

    /**
     * Rotation changes the display height, so the window size is computed again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustWindowSize();
    }

    /**
     * Full width, and four fifths of the display height: 2000 pixels give 1600. With a virtual
     * navigation bar and the global setting at 0, the window is anchored to the top with y = 2000
     * - 1600 = 400, so it ends at the display's lower edge. Otherwise it is anchored to the
     * bottom. Any exception is logged and the window stays as it was.
     */
    private void adjustWindowSize() {
        try {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.windowAnimations = R.style.dialogAnim;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = getActivity().getWindowManager().getDefaultDisplay().getHeight() * 4 /5;
            // Settings.Global needs API 17; below that the gravity is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (hasVirtualNavBar()
                        && Settings.Global.getInt(getContext().getContentResolver(), "force_fsg_nav_bar", 0) == 0) {
                    lp.gravity = Gravity.TOP;
                    lp.y = getScreenHeight() - lp.height;
                } else {
                    lp.gravity = Gravity.BOTTOM;
                }
            }
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_window)));
            window.setAttributes(lp);
        } catch (Exception e) {
            logger.error("adjustFragmentSize exception:\n", e);
        }
    }

    /**
     * Height of the default display, or 0 when the fragment has no activity.
     */
    private int getScreenHeight() {
        if (getActivity() == null) return 0;
        return getActivity().getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Calls Display.getRealMetrics through reflection. Any failure is logged and gives 0.
     */
    private int getRealScreenHeight() {
        if (getActivity() == null) return 0;
        int realHeight = 0;
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        try {
            Class<?> cls = Class.forName("android.view.Display");
            Method method = cls.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            realHeight = dm.heightPixels;
        } catch (Exception e) {
            logger.warn("getHasVirtualKeyHeight exception:\n", e);
        }

        return realHeight;
    }

    /**
     * True when the real height exceeds the default display height, e.g. 2340 against 2210. When
     * the real height is 0 the result is false.
     */
    private boolean hasVirtualNavBar() {
        int realH = getRealScreenHeight();
        int screenH = getScreenHeight();
        return realH - screenH > 0;
    }

    /**
     * Returns null when onCreate stopped early without userPreferences. Otherwise the order
     * matters: the binding first, then the grey, disabled rename button, then bindViews before
     * populateDetails, which reads the bound fields and starts the detail request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.trace("");



        if (userPreferences == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_main_remote_detail, container, false);
        binding = ComputerDetailBinding.bind(rootView);

        nameEditButton = (ImageButton) rootView.findViewById(R.id.computer_name_edit_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nameEditButton.getDrawable().setTint(Color.GRAY);
        }

        nameEditButton.setEnabled(false);

        nameEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefills the rename dialog with the trimmed current title, or with "" when the
                // title is empty.
                if (!TextUtils.isEmpty(titleText.getText())) {
                    showRenameDialog(titleText.getText().toString().trim());
                } else {
                    showRenameDialog("");
                }
            }
        });

        bindViews(rootView);
        populateDetails();
        editNoteText.setMovementMethod(new ScrollingMovementMethod());

        // When the note text can scroll, this returns false at once, so scrolling works and no
        // swipe is tracked. Otherwise it uses the same downward-swipe test as the header but still
        // returns false, so the note's click handler keeps working.
        editNoteText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isScrollable(editNoteText)) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        lastX = downX;
                        lastY = downY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (lastY - downY > 0 && Math.abs(lastY - downY) > 25 ){
                            dismiss();
                        }else if ((lastY - downY < 0) && (Math.abs(lastY - downY) > 25)){
                        }
                        break;
                }
                return false;
            }
        });
        // Hides the rows when expanded and shows them when collapsed, then flips the flag. The
        // icon is chosen from the new value: ic_expand_less after expanding.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDetailVisibility(expanded ? View.GONE : View.VISIBLE);
                setExpanded(!expanded);
                expandButton.setImageResource(expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
            }
        });


        return rootView;
    }

    /**
     * scrollRange is the text layout height minus the visible content height. Layout 300, view 200
     * and paddings 10 + 10 give 300 - 180 = 120; at scrollY 0, 0 < 119 returns true. Layout 100
     * gives -80, and both tests fail. A range of 1 at scrollY 0 also returns false.
     */
    private boolean isScrollable(TextView textView) {
        int scrollY = textView.getScrollY();
        int scrollRange = textView.getLayout().getHeight() - (textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom());

        if (scrollRange == 0) return false;

        return scrollY > 0 || scrollY < scrollRange -1;
    }

    /**
     * Bundle keys for messages 5 and 4, which carry the saved note and the new name.
     */
    protected final static String EDIT_COMPUTER_NOTE_NEW_NOTE = "EDIT_COMPUTER_NOTE_NEW_NOTE";
    protected final static String UPDATE_COMPUTER_NAME_NEW_NAME = "RENAME_COMPUTER_NAME_NEW_NAME";

    /**
     * Runs when the note dialog is confirmed. Without a network it shows a hint and opens no
     * progress dialog. Otherwise it reads the typed note from the dialog found by noteDialogTag,
     * so that dialog must still be in the fragment manager, and sends it with UpdateNoteTask.
     */
    private DialogInterface.OnClickListener noteDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                logger.warn("network is not available, abort fulong action:note");
                showHintDialog(getString(R.string.network_unavailable_title), getString(R.string.network_unavailable_message));
            } else {
                String msgInExecution = getString(R.string.execute_on_progress);
                showProgressDialog(msgInExecution);
                if (serverItem != null) {
                    ServerBean serverBean = serverItem.getServer();
                    if (serverBean != null) {
                        RemoteApp app = (RemoteApp) getContext().getApplicationContext();
                        AppContext appContext = app.getAppConfig();

                        final String targetId = serverBean.getMacUid();
                        NoteDialog noteDialog = (NoteDialog) getActivity().getSupportFragmentManager().findFragmentByTag(noteDialogTag);
                        final String note = noteDialog.getNote();
                        UpdateNoteTask updateNoteTask = new UpdateNoteTask(appContext.getFulongContext(), targetId, note);
                        updateNoteTask.setRequestListener(new FulongTask.FulongRequestListener() {
                            @Override
                            public void onResult(FulongTask task, int resultCode, boolean httpSuccess) {
                                if (httpSuccess) {
                                    // On failure it shows the error detail as a toast and reopens
                                    // the note dialog with the typed text, so the user can retry
                                    // without typing it again.
                                    if (resultCode != 2) {
                                        DiscoveryErrorInfo errorInfo = task.getErrorInfo();
                                        String errorMsg = errorInfo == null?"":errorInfo.getDetail();
                                        handler.post(() -> {
                                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                                        showNoteDialog(note);
                                        });
                                    } else {
                                        // adminNote and note are updated before message 5 shows
                                        // the text, so a later tap opens the dialog with the saved
                                        // note.
                                        adminNote = note;
                                        setNote(note);
                                        Message msg = handler.obtainMessage(5);
                                        Bundle noteBundle = new Bundle();
                                        noteBundle.putString(EDIT_COMPUTER_NOTE_NEW_NOTE, note);
                                        msg.setData(noteBundle);
                                        handler.sendMessage(msg);
                                    }
                                }
                                // Posted in every case, including HTTP failure, where nothing else
                                // is shown.
                                handler.post(() -> dismissProgressDialog());
                            }
                        });
                        updateNoteTask.execute();
                    } else {
                        logger.warn("createNoteDialog illegal target serverBean");
                    }
                }
            }
        }
    };

    /**
     * An open note dialog only gets the new text, and no new listener is attached. A new dialog
     * receives the text under the "note" argument, and its confirm listener is attached after
     * show.
     */
    private void showNoteDialog(final String note) {
        NoteDialog dialog = null;
        String tag = noteDialogTag;
        Bundle args = new Bundle();
        args.putString("note", note);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment tmp = (DialogFragment) fm.findFragmentByTag(tag);
        if (null != tmp) {
            dialog = (NoteDialog) tmp;
            dialog.setNote(note);
            return;
        }
        dialog = new NoteDialog();
        dialog.setArguments(args);
        dialog.setCancelable(true);
        try {
            dialog.show(fm, noteDialogTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setOnConfirmListener(noteDialogListener);
    }

    /**
     * Opens the wake hint dialog with the computer's name, or "" when the bean is missing.
     */
    private View.OnClickListener wakeUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ServerBean serverBean = serverItem.getServer();
            String serverName = serverBean != null?serverBean.getMacName():"";
            showWakeUpHintDialog(serverName);
        }
    };

    /**
     * Attached to the hint dialog's only button. It starts WakeAgent for the cached bean and then
     * opens the progress dialog; a missing bean or context only logs.
     */
    private DialogInterface.OnClickListener wakeUpOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            logger.trace("");
            Context context = getContext();
            ServerBean target = serverItem.getServer();
            if (target == null || context == null) {
                logger.warn("RemoteWakeClick illegal target serverBean or Context");
            } else {
                WakeAgent agent = new WakeAgent();
                AppContext appContext = ((AppInfoProvider)context.getApplicationContext()).getAppConfig();
                agent.setWakeListener(wakeUpListener);
                agent.wake(target, appContext.getFulongContext(), false);
                String progressTitle = getString(R.string.execute_on_progress);
                showProgressDialog(progressTitle);
            }
        }
    };

    /**
     * Does nothing once the fragment has no activity. Otherwise it moves to the UI thread, closes
     * progress and shows the result dialog. On success the message is formatted with the
     * computer's name followed by the description.
     */
    private WakeAgent.WakeListener wakeUpListener = new WakeAgent.WakeListener() {
        @Override
        public void onWakeResult(final boolean success, WakeAgent.WakeError error) {
            logger.trace("result:{}, error:{}", success, error);
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        dismissProgressDialog();
                        ServerBean target = serverItem.getServer();
                        String confirmTitle = getString(R.string.wake_up_dialog_title);
                        String preMsg = getString(R.string.wake_up_dialog_ok_msg);
                        String serverName = target == null?"":target.getMacName();
                        String msg = String.format(preMsg, serverName) + "\n\n" + getString(R.string.wake_up_dialog_ok_desc);
                        showWakeUpResultDialog(confirmTitle, msg);
                    } else {
                        dismissProgressDialog();
                        String confirmTitle = getString(R.string.wake_up_dialog_title);
                        String msg = getString(R.string.wake_up_dialog_failed_msg);
                        showWakeUpResultDialog(confirmTitle, msg);
                    }
                }
            });
        }
    };

    /**
     * Builds the title and a message formatted with the name, a blank line and the description. An
     * open hint dialog only gets the new texts.
     */
    private void showWakeUpHintDialog(String serverName) {
        Bundle bundle = new Bundle();
        String messageBeforeComputerName = getString(R.string.wake_up_dialog_title);
        String title = messageBeforeComputerName;
        bundle.putString(ARG_TITLE_KEY, title);

        messageBeforeComputerName = getString(R.string.wake_up_dialog_msg);
        String message = String.format(messageBeforeComputerName, serverName) + "\n\n";
        message += getString(R.string.wake_up_dialog_desc);
        bundle.putString(ARG_MESSAGE_KEY, message);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment tmp = (DialogFragment) fm.findFragmentByTag(wakeUpHintTag);
        if (null != tmp) {
            MessageDialogFragment dialog = (MessageDialogFragment) tmp;
            dialog.setTitle(title);
            dialog.setMessage(message);
            return;
        }
        String okTitle = getString(R.string.ok_button);
        MessageDialogFragment dialog = new MessageDialogFragment.Builder()
                .title(title)
                .message(message)
                .cancelable(true)
                .linkify(true)
                .negativeButton(okTitle, wakeUpOkListener)
                .build();
        try {
            dialog.show(fm, wakeUpHintTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reuse rule as the hint dialog. Its OK button broadcasts a server-list refresh.
     */
    private void showWakeUpResultDialog(String title, String message) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment tmp =  (DialogFragment) fm.findFragmentByTag(wakeUpResultTag);
        if (tmp != null) {
            MessageDialogFragment dialog = (MessageDialogFragment) tmp;
            dialog.setTitle(title);
            dialog.setMessage(message);
            return;
        }
        String okTitle = getString(R.string.ok_button);
        MessageDialogFragment dialog = new MessageDialogFragment.Builder()
                .title(title)
                .message(message)
                .cancelable(true)
                .linkify(true)
                .negativeButton(okTitle, wakeUpResultListener)
                .build();
        try {
            dialog.show(fm, wakeUpResultTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server list to refresh after a wake attempt. Any exception, such as a missing
     * activity, is ignored.
     */
    private DialogInterface.OnClickListener wakeUpResultListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            logger.trace("");
            try {
                Intent updateIntent = new Intent("COM_GALSARIO_REMOTE_REFRESH_SERVERLIST_BROADCAST");
                getActivity().sendBroadcast(updateIntent);
            } catch (Exception e) {
                // do nothing
            }
        }
    };

    /**
     * Sizes the window each time the dialog becomes visible, because the Dialog window exists by
     * then.
     */
    @Override
    public void onResume() {
        super.onResume();
        adjustWindowSize();
    }

    /**
     * Runs when the rename dialog is confirmed. Same network check as the note flow, then the new
     * name is read from the dialog found by renameDialogTag and sent with RenameTask.
     */
    private DialogInterface.OnClickListener renameDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            logger.error("showRenameDialog");
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                logger.warn("network is not available, abort fulong action:rename");
                showHintDialog(getString(R.string.network_unavailable_title), getString(R.string.network_unavailable_message));
            } else {
                String msgInExecution = getString(R.string.execute_on_progress);
                showProgressDialog(msgInExecution);
                final ServerBean serverBean = serverItem.getServer();
                if (serverBean != null) {
                    RemoteApp app = (RemoteApp) getContext().getApplicationContext();
                    AppContext appContext = app.getAppConfig();

                    final String targetId = serverBean.getMacUid();
                    final RenameDialog renameDialog = (RenameDialog) getActivity().getSupportFragmentManager().findFragmentByTag(renameDialogTag);
                    final String newName = renameDialog.getName();
                    RenameTask renameTask = new RenameTask(appContext.getFulongContext(), targetId, newName);
                    renameTask.setRequestListener(new FulongTask.FulongRequestListener() {
                        @Override
                        public void onResult(FulongTask task, int resultCode, boolean httpSuccess) {
                            if (httpSuccess) {
                                // On failure it shows the detail as a toast and reopens the rename
                                // dialog with the typed name.
                                if (resultCode != 2) {
                                    DiscoveryErrorInfo errorInfo = task.getErrorInfo();
                                    String errorMsg = errorInfo == null?"":errorInfo.getDetail();
                                    handler.post(() -> {
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                                    showRenameDialog(newName);
                                    });
                                } else {
                                    // On success it broadcasts a server-list refresh and sends
                                    // message 4 with the new name for the title.
                                    Message msg = handler.obtainMessage(4);
                                    Bundle renameBundle = new Bundle();
                                    renameBundle.putString(UPDATE_COMPUTER_NAME_NEW_NAME, newName);
                                    msg.setData(renameBundle);
                                    Intent updateIntent = new Intent("COM_GALSARIO_REMOTE_REFRESH_SERVERLIST_BROADCAST");
                                    getActivity().sendBroadcast(updateIntent);
                                    handler.sendMessage(msg);
                                }
                            }
                            // Called directly on the thread that delivers the result, not posted,
                            // unlike the note flow.
                            dismissProgressDialog();
                        }
                    });
                    renameTask.execute();
                } else {
                    logger.warn("createRenameDialog illegal target serverBean");
                }
            }
        }
    };

    /**
     * An open rename dialog only gets the new name. A new one gets its listener before show.
     * executePendingTransactions makes it findable by tag at once, which renameDialogListener
     * relies on.
     */
    private void showRenameDialog(String name) {
        RenameDialog dialog = null;
        String tag = renameDialogTag;
        Bundle args = new Bundle();
        args.putString("name", name);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment tmp = (DialogFragment) fm.findFragmentByTag(tag);
        if (null != tmp) {
            dialog = (RenameDialog) tmp;
            dialog.setName(name);
            return;
        }
        dialog = new RenameDialog();
        dialog.setOnConfirmListener(renameDialogListener);
        dialog.setArguments(args);
        dialog.setCancelable(true);
        try {
            dialog.show(fm, renameDialogTag);
            fm.executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the action type as the tag and returns when that dialog is already open, so repeated
     * taps open no duplicate. OK runs the factory listener; Cancel has no listener.
     */
    private void showAlertDialog(String title, String message, String actionType) {
        String tag = actionType;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment tmp = (DialogFragment) fm.findFragmentByTag(tag);
        if (null != tmp) { return; }

        String cancelTitle = getString(R.string.alert_dialog_cancel);
        String okTitle = getString(R.string.alert_dialog_ok);
        MessageDialogFragment dialog = new MessageDialogFragment.Builder()
                .title(title)
                .message(message)
                .positiveButton(okTitle, new AlertListenerFactory().createAlertListener(actionType))
                .negativeButton(cancelTitle, null)
                .cancelable(true)
                .build();
        try {
            dialog.show(fm, tag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps an action type to its confirm listener. Unknown types give null.
     */
    public class AlertListenerFactory {
        DialogInterface.OnClickListener createAlertListener(String actionType) {
            switch (actionType) {
                case ALERT_TYPE_DELETE_COMPUTER:
                    return new DeleteComputerListener();
                case ALERT_TYPE_RESTART_STREAMER:
                    return new RestartStreamerListener();
                case ALERT_TYPE_NORMAL_REBOOT:
                    return new NormalRebootListener();
                case ALERT_TYPE_SAFE_MODE_REBOOT:
                    return new SafeRebootListener();
                case ALERT_TYPE_CLEAR_CREDENTIALS:
                    return new ClearCredentialsListener();
                case ALERT_TYPE_DISCONNECT_SESSION:
                    return new DisconnectListener();
                default:
                    return null;
            }
        }
    }

    /**
     * Opens progress and starts DeleteComputerTask. A missing item or bean only logs and leaves
     * the progress dialog open.
     */
    public class DeleteComputerListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String msgInExecution = getString(R.string.execute_on_progress);
            showProgressDialog(msgInExecution);
            if (serverItem != null) {
                ServerBean serverBean = serverItem.getServer();
                if (serverBean != null) {
                    final String targetId = serverBean.getMacUid();
                    RemoteApp app = (RemoteApp) getContext().getApplicationContext();
                    AppContext appContext = app.getAppConfig();
                    DeleteComputerTask deleteComputerTask = new DeleteComputerTask(appContext.getFulongContext(), targetId);
                    deleteComputerTask.setRequestListener(new FulongTask.FulongRequestListener() {
                        @Override
                        public void onResult(FulongTask task, int resultCode, boolean httpSuccess) {
                            // Only a successful result (code 2) refreshes the server list and closes
                            // this dialog.
                            if (httpSuccess && resultCode == 2) {
                                Intent updateIntent = new Intent("COM_GALSARIO_REMOTE_REFRESH_SERVERLIST_BROADCAST");
                                getActivity().sendBroadcast(updateIntent);
                                dismissProgressDialog();
                                dismiss();
                            } else {
                                // Any other outcome posts a dismissal and a hint with the server's
                                // error message, or "" when there is none.
                                DiscoveryErrorInfo errorInfo = task.getErrorInfo();
                                String errorMsg = errorInfo == null?"":errorInfo.getMessage();
                                handler.post(() -> {
                                    dismissProgressDialog();
                                    showHintDialog(getString(R.string.delete_computer_title), errorMsg);
                                });
                            }
                        }
                    });
                    deleteComputerTask.execute();
                } else {
                    logger.warn("createAlertDialog illegal target serverBean");
                }
            }
        }
    }

    /**
     * Reboot-type confirmations call executeTask, which does the bean and network checks.
     */
    public class RestartStreamerListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (serverItem == null) return;

            executeTask(FULONG_TASK_TYPE_RESTART);
        }
    }

    public class NormalRebootListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (serverItem == null) return;

            executeTask(FULONG_TASK_TYPE_NORMAL_REBOOT);
        }
    }

    public class SafeRebootListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (serverItem == null) return;

            executeTask(FULONG_TASK_TYPE_SAFE_REBOOT);
        }
    }

    /**
     * Local only: it resets the item's builder and saves the item; no server task runs.
     */
    public class ClearCredentialsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (serverItem == null) return;

            serverItem.resetBuilder();
            if (serverItemTracker != null) {
                serverItemTracker.writeItem(getContext(), serverItem);
            }
        }
    }

    /**
     * First closes the local session when RecentSessionTracker has an id other than -1, then asks
     * the server to disconnect. The host activity must be a MainActivity for that cast.
     */
    public class DisconnectListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (serverItem != null) {
                ServerBean target = serverItem.getServer();
                long lastSid = RecentSessionTracker.getInstance(getContext()).getSessionId(target);
                if (lastSid != -1) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.closeSession(Long.valueOf(lastSid));
                }
                executeTask(FULONG_TASK_TYPE_DISCONNECT_SESSION);
            }
        }
    }

    /**
     * Argument keys shared by the progress dialog and the wake hint bundle.
     */
    private static final String ARG_TITLE_KEY = "title";
    private static final String ARG_MESSAGE_KEY = "message";
    /**
     * At most one progress dialog, found by tag. showNow commits synchronously, so a dismissal
     * that follows at once finds it.
     */
    private void showProgressDialog(String title) {
        if (getActivity() == null) return;

        ProgressDialogFragment2 dialog = null;
        String tag = progressDialogTag;
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_KEY, title);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment tmp = (DialogFragment) fm.findFragmentByTag(tag);
        if (null != tmp) {
            return;
        }
        dialog = new ProgressDialogFragment2();
        dialog.setArguments(args);
        dialog.setCancelable(true);

        try {
            dialog.showNow(fm, progressDialogTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks may run after state was saved, so the dismissal and the removal both allow state
     * loss. The explicit removal also clears the tag, so the next showProgressDialog opens a new
     * dialog.
     */
    private void dismissProgressDialog() {
        if (getActivity() == null) return;

        String tag = progressDialogTag;
        DialogFragment fragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * While a hint is open, a new one is dropped rather than queued.
     */
    private void showHintDialog(String title, String message) {
        if (getActivity() == null) return;
        MessageDialogFragment dialog = null;
        String tag = hintDialogTag;

        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment tmp = (DialogFragment) fm.findFragmentByTag(tag);
        if (null != tmp) return;

        dialog = new MessageDialogFragment.Builder()
                .title(title)
                .message(message)
                .cancelable(true)
                .build();
        try {
            dialog.show(fm, hintDialogTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs only when restoring from saved state. It re-attaches listeners to the rename dialog,
     * the note dialog and each alert dialog by tag.
     */
    private void restoreDialogListeners(Bundle savedInstanceState) {
        logger.trace("");
        if (savedInstanceState == null || getActivity() == null) return;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        RenameDialog renameDialog = (RenameDialog) fragmentManager.findFragmentByTag(renameDialogTag);
        if (renameDialog != null) {
            renameDialog.setOnConfirmListener(renameDialogListener);
        }

        Fragment fragment = fragmentManager.findFragmentByTag(noteDialogTag);
        if (fragment != null) {
            NoteDialog noteDialog = (NoteDialog) fragment;
            noteDialog.setOnConfirmListener(noteDialogListener);
        }

        restoreAlertListener(fragment, fragmentManager, ALERT_TYPE_DELETE_COMPUTER);
        restoreAlertListener(fragment, fragmentManager, ALERT_TYPE_RESTART_STREAMER);
        restoreAlertListener(fragment, fragmentManager, ALERT_TYPE_NORMAL_REBOOT);
        restoreAlertListener(fragment, fragmentManager, ALERT_TYPE_SAFE_MODE_REBOOT);
        restoreAlertListener(fragment, fragmentManager, ALERT_TYPE_CLEAR_CREDENTIALS);
        restoreAlertListener(fragment, fragmentManager, ALERT_TYPE_DISCONNECT_SESSION);
    }

    /**
     * The fragment argument is replaced at once by the lookup for this tag. The restored alert
     * gets a new listener from the factory for the same type.
     */
    private void restoreAlertListener(Fragment fragment, FragmentManager fragmentManager, String tag) {
        fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            MessageDialogFragment dialog = (MessageDialogFragment) fragment;
            AlertListenerFactory factory = new AlertListenerFactory();
            dialog.setPositiveListener(factory.createAlertListener(tag));
        }
    }
}
