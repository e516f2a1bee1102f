/*
 * Shows the recent servers of the logged-in account and overlays live online and session state
 * from a shared probe. It lets the user open a session, force a disconnect, or delete entries.
 * Beans come from the repository in loadServerList, and refreshServerStates copies probe data onto
 * them after a probe finishes or when the fragment becomes visible. The item touch listener
 * records the touched row in selectedItem, which the click handler, executeTask and the task
 * listener all act on. Fulong tasks report to taskListener, which passes UI work to MessageHandler
 * by message code.
 */
package com.galsario.remote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.DisconnectSessionTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ServerDetailTask;
import com.galsario.fulong.json.FulongServerDetailJson;
import com.galsario.remote.adapter.RecentServerAdapter;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.flavor.FlavorPolicy;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.server.ServerProbe;
import com.galsario.remote.utils.ActivityHelper;
import com.galsario.remote.utils.AppUtils;
import com.galsario.remote.utils.RecentSessionTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecentServerFragment extends Fragment implements RecentServerAdapter.OnCheckChangeListener, Observer {
    private final Logger logger = LoggerFactory.getLogger("ST-Remote");

    /**
     * Holds the last server-detail task started. Both dialog buttons cancel it. The disconnect
     * task is never stored here.
     */
    ServerDetailTask detailTask;

    private RecyclerView recyclerView;
    private RecentServerAdapter adapter;
    private ServerListFragment.SessionLauncher selectListener;
    /**
     * Row last touched, read from the tapped view's tag. It stays set after the tap, so later task
     * results still refer to it.
     */
    private ServerListItem selectedItem;
    private ProgressDialog progressDialog;
    private androidx.appcompat.view.ActionMode actionMode;
    private AlertDialog alertDialog;
    private ActionModeCallback actionModeCallback;
    private ActivityHelper serverRepository;
    private String deviceId;
    private Handler handler;
    private List<ServerBean> serverList;
    private View emptyView;
    /**
     * Shared probe singleton. This fragment observes it from onCreateView until the fragment is
     * hidden or its view is destroyed.
     */
    private ServerProbe dataSource = null;

    /**
     * True while the edit action mode is open. Row taps then toggle checkboxes instead of
     * requesting a session.
     */
    private boolean selectMode = false;

    private UserPrefs preference = null;

    /**
     * Tells the shared taskListener which task it is waiting on. It is reset to NUKNOWN after
     * every result, so a status-2 result with no task recorded does nothing.
     */
    private DetailTaskType currentTask = DetailTaskType.FULONG_TASK_TYPE_NUKNOWN;

    /**
     * Set by resetSelectAll so that unchecking the select-all box in code does not clear every
     * row's selection.
     */
    private boolean ignoreCheckChange = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.trace("");
        setHasOptionsMenu(true);

        RemoteApp remoteApp = ((RemoteApp) getActivity().getApplication());
        LoginController2 loginController = remoteApp.getSettings();
        // Without a login or an account, the app logs out, restarts and finishes this activity.
        // The early return leaves preference, the handler and the receiver null.
        if (loginController.isLoginNeeded() || loginController.getAccount() == null) {
            ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(false, true, false);
            getActivity().finish();
            return;
        }
        preference = new UserPrefs(getContext(), loginController.getAccount());

        receiver = new RecentServerReceiver();

        // Device tag used by STE-edition repository queries. When it is null, those queries are
        // skipped and the list stays empty.
        deviceId = AppUtils.getServerAddress(getContext());

        serverRepository = new ActivityHelper(getActivity());
        handler = new MessageHandler();

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.execute_on_progress));

        // Registered once per fragment instance and removed only in onDestroy.
        registerReceiver();

        actionModeCallback = new ActionModeCallback();

        if (getActivity() != null) {
            ((MainActivity) getActivity()).scheduleRefresh(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears any items already in the menu so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.recent_frag_menu, menu);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing or hiding the fragment clears the select-all box through resetSelectAll, which
        // leaves row selection untouched.
        actionModeCallback.resetSelectAll();
    }

    /**
     * Unchecking a row unchecks the select-all box of the edit mode.
     */
    @Override
    public void onCheckChanged(boolean isChecked) {
        if (!isChecked) {
            actionModeCallback.resetSelectAll();
        }
    }

    public void setSelectMode(boolean b) {
        selectMode = b;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            // Starting the mode calls ActionModeCallback.onCreateActionMode, which turns on select
            // mode and row checkboxes.
            actionMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ServerListFragment.SessionLauncher) {
            // Only a host that implements SessionLauncher receives session requests from row taps.
            selectListener = (ServerListFragment.SessionLauncher) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.trace("");

        View view = inflater.inflate(R.layout.fragment_main_live, container, false);
        emptyView = view.findViewById(R.id.recent_empty);
        recyclerView = view.findViewById(R.id.live_recycler_view);
        adapter = new RecentServerAdapter(getContext());
        adapter.setOnCheckChangeListener(this);
        // Display flags are read here and read again each time the fragment becomes visible.
        adapter.setShowDeviceName(preference.isServersDisplayShowDeviceNameMode());
        adapter.setShowLoggedInUser(preference.isServersDisplayShowLogonUserMode());
        // The observer switches between the list and the empty view whenever the whole data set
        // changes.
        adapter.registerAdapterDataObserver(adapterObserver);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        serverList = loadServerList();
        dataSource = ServerProbe.getInstance(getActivity().getApplicationContext());
        dataSource.addObserver(this);
        // Beans are merged with whatever the probe already holds, so rows show known state before
        // the next probe finishes.
        adapter.setServers(buildItems(serverList, dataSource.getServerItems()));

        adapter.setOnItemClickListener(new RecentServerAdapter.RecentServerItemClickListener() {
            @Override
            public void onItemClick(final View v) {
                switch (v.getId()) {
                    case R.id.content_linear_container:
                        // With no row recorded by the touch listener, the tap is ignored.
                        if (selectedItem != null) {
                            ServerBean bean = selectedItem.getServer();
                            if (!isSelectMode()) {
                                SessionConfig config = new SessionConfig.SessionConfigBuilder()
                                        .setSessionType(
                                                bean.getSessionType())
                                        .build();
                                // The session config carries only the bean's own session type.
                                selectListener.onSessionRequested(selectedItem, config);
                            } else {
                                CheckBox checkBox = (CheckBox) v.findViewById(R.id.item_select_checkbox);
                                if (checkBox != null) {
                                    boolean ifSessionExists = false;
                                    // A server with a session id in the local tracker cannot be
                                    // checked in select mode, so it cannot be picked for deletion.
                                    if (bean != null && RecentSessionTracker.getInstance(getContext()).hasSessionId(bean)) {
                                        ifSessionExists = true;
                                    }
                                    if (!ifSessionExists) {
                                        checkBox.setChecked(!checkBox.isChecked());
                                    }
                                }
                            }
                        }
                        break;
                    case R.id.disconnect_button:
                        if (selectedItem != null) {
                            ServerBean bean = selectedItem.getServer();
                            if (bean != null) {
                                // A session known to the local tracker is quit directly through
                                // the activity. Otherwise a forced disconnect is confirmed through
                                // a dialog.
                                if (RecentSessionTracker.getInstance(getContext()).hasSessionId(bean)) {
                                    long sessionId = RecentSessionTracker.getInstance(getContext()).getSessionId(bean);
                                    ((MainActivity) getActivity()).quitSession(sessionId, bean.getMacName());
                                } else {
                                    // The dialog opens at once with the _pre message. The detail
                                    // task then fetches the server detail, and message 3 rewrites
                                    // the text with the connected user if the dialog is still
                                    // showing.
                                    AlertDialog alertDialog = createAlertDialog(getString(R.string.force_disconnect_title),
                                            getString(R.string.force_disconnect_session_message_pre),
                                            AlertDialogType.ALERT_DIALOG_TYPE_DISCONNECT);
                                    alertDialog.show();
                                    setAlertDialog(alertDialog);
                                    executeTask(DetailTaskType.FULONG_TASK_TYPE_GET_SERVER_DETAIL);
                                }
                            } else {
                                logger.warn("Can't get valid serverBean from current selected ServerItem");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), recyclerView,
                new RecyclerItemTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        logger.trace("position:{}", position);
                        selectedItem = (ServerListItem) view.getTag();
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        logger.trace("view:{} position:{}", view, position);
                    }
                }));

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.trace("requestCode:{} resultCode:{}", requestCode, resultCode);
    }

    /**
     * Builds a dialog that the back key cannot dismiss. OK runs the disconnect task only for the
     * DISCONNECT type, and both buttons then cancel any detail task still held in detailTask.
     */
    public AlertDialog createAlertDialog(String dialogTitle, String dialogMessage, final AlertDialogType dialogType) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (dialogType) {
                            case ALERT_DIALOG_TYPE_DISCONNECT:
                                executeTask(DetailTaskType.FULONG_TASK_TYPE_GET_DISCONNECT_SESSION);
                                break;
                            default:
                                break;
                        }

                        if (detailTask != null) {
                            detailTask.cancel();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (detailTask != null) {
                            detailTask.cancel();
                        }
                    }
                })
                .create();

        return dialog;
    }

    /**
     * Starts a Fulong task for the selected server's mac uid. It records the type in currentTask
     * before execute so taskListener can tell which task finished. Nothing happens when no row or
     * server is selected.
     */
    private void executeTask(DetailTaskType detailTaskType) {
        if (selectedItem == null || selectedItem.getServer() == null) {
            logger.warn("executeStreamerDetailTask Illegal mCurrentServerItem or getServer");
            return;
        }

        ServerBean bean = selectedItem.getServer();
        AppContext appContext = ((RemoteApp) getContext().getApplicationContext()).getAppConfig();
        String macId = bean.getMacUid();

        switch (detailTaskType) {
            case FULONG_TASK_TYPE_GET_SERVER_DETAIL:
                setCurrentTask(DetailTaskType.FULONG_TASK_TYPE_GET_SERVER_DETAIL);
                detailTask = new ServerDetailTask(appContext.getFulongContext(), macId);
                detailTask.setRequestListener(taskListener);
                detailTask.execute();

                break;
            case FULONG_TASK_TYPE_GET_DISCONNECT_SESSION:
                setCurrentTask(DetailTaskType.FULONG_TASK_TYPE_GET_DISCONNECT_SESSION);
                DisconnectSessionTask disconnectSessionTask = new DisconnectSessionTask(appContext.getFulongContext(), macId);
                disconnectSessionTask.setRequestListener(taskListener);
                disconnectSessionTask.execute();
                break;
            default:
                break;
        }
    }

    /**
     * Shared by both task types. Only completed results write to the queue or post messages. Every
     * call, finished or not, dismisses the progress dialog and resets currentTask to NUKNOWN.
     */
    private FulongTask.FulongRequestListener taskListener = new FulongTask.FulongRequestListener() {
        @Override
        public void onResult(FulongTask task, int status, boolean completed) {
            if (completed) {
                CommandQueue queue = CommandQueue.getInstance();
                DiscoveryErrorInfo errorInfo = task.getErrorInfo();
                String errorMessage = errorInfo == null ? "" : errorInfo.getMessage();

                // Status 1 changes nothing in this switch, and status 2 is handled per task type.
                // Any other status writes the error to the queue and posts message 1 to show it in
                // an alert.
                switch (status) {
                    case 1:
                        break;
                    case 2:

                        switch (getCurrentTask()) {
                            case FULONG_TASK_TYPE_GET_SERVER_DETAIL:
                                ServerDetailTask serverDetailTask = (ServerDetailTask) task;
                                FulongServerDetailJson serverDetail = serverDetailTask.getServerDetail();
                                // The detail is stored on the row so message 3 can read it back on
                                // the handler's thread.
                                selectedItem.setServerDetail(serverDetail);

                                Message updateMessage = handler.obtainMessage(3);
                                updateMessage.sendToTarget();

                                break;
                            case FULONG_TASK_TYPE_GET_DISCONNECT_SESSION:
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).scheduleRefresh(5000);
                                }
                                break;
                            default:
                                break;
                        }

                        break;
                    default:

                        queue.setError(errorMessage);
                        queue.setStatus(task.getStatus());

                        Message msg = handler.obtainMessage(1);
                        // Title and message travel in the bundle under the keys that
                        // MessageHandler reads back for code 1.
                        Bundle textBundle = new Bundle();
                        textBundle.putString("HINT_ALERT_TITLE", getString(R.string.force_disconnect_title));
                        textBundle.putString("HINT_ALERT_MESSAGE", errorMessage);
                        msg.setData(textBundle);
                        handler.sendMessage(msg);

                        break;
                }

                // Runs for every completed result. When the task has no error info, the queue
                // error becomes the empty string.
                queue.setError(errorMessage);
                queue.setStatus(task.getStatus());
            }

            progressDialog.dismiss();
            setCurrentTask(DetailTaskType.FULONG_TASK_TYPE_NUKNOWN);
        }
    };


    private AlertDialog getAlertDialog() {
        return alertDialog;
    }

    private void setAlertDialog(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }

    /**
     * Chooses what OK does. NUKNOWN, used for error alerts, gives OK no action beyond cancelling
     * the detail task.
     */
    private enum AlertDialogType {
        ALERT_DIALOG_TYPE_NUKNOWN,
        ALERT_DIALOG_TYPE_DISCONNECT,
    }

    private DetailTaskType getCurrentTask() {
        return currentTask;
    }

    private void setCurrentTask(DetailTaskType currentTask) {
        this.currentTask = currentTask;
    }

    /**
     * Tags the Fulong task in flight. NUKNOWN means none.
     */
    private enum DetailTaskType {
        FULONG_TASK_TYPE_NUKNOWN,
        FULONG_TASK_TYPE_GET_SERVER_DETAIL,
        FULONG_TASK_TYPE_GET_DISCONNECT_SESSION,
    }

    @Override
    public void onDetach() {
        // Cleared to match onAttach, which sets it only for a SessionLauncher host.
        selectListener = null;
        super.onDetach();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only the probe-finished notification is handled. refreshServerStates rewrites the beans
        // in serverList, from which the adapter rows were built, and then the adapter redraws.
        if (data instanceof String && ((String) data).equals("probe-finished")) {
            refreshServerStates(serverList, dataSource.getServerItems());
            adapter.notifyDataSetChanged();
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Queries the repository for the login name's servers. The edition comes from the code "ste".
     * The STE edition needs deviceId and queries by account and device tag, while other editions
     * query by account only. STE with a null deviceId logs an error and returns an empty list.
     */
    private List<ServerBean> loadServerList() {
        List<ServerBean> serverList = new ArrayList<>();
        String accountName = ((RemoteApp) getContext().getApplicationContext()).getSettings().getLoginName();
        FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode("ste");
        if (edition == FlavorPolicy.Edition.STE && deviceId != null) {
            serverList = serverRepository.getRepository().queryServersByAccount(accountName, deviceId, true);
        }
        else if (edition != FlavorPolicy.Edition.STE) {
            serverList = serverRepository.getRepository().queryServers(accountName, true);
        } else {
            logger.error("ServerBeanTag NullPointerException");
        }
        return serverList;
    }

    @Override
    public void setUserVisibleHint(boolean b) {
        super.setUserVisibleHint(b);
        // a pager may call this before the view, and with it the adapter, is made
        if (adapter == null) {
            return;
        }
        // Becoming visible re-reads the display flags and observes the probe again, and hiding
        // stops observing. java.util.Observable ignores adding the same observer twice, so
        // repeated calls keep one registration.
        if (b) {
            adapter.setShowDeviceName(preference.isServersDisplayShowDeviceNameMode());
            adapter.setShowLoggedInUser(preference.isServersDisplayShowLogonUserMode());

            dataSource.addObserver(this);
            if (dataSource.getServerItems() != null && dataSource.getServerItems().size() > 0) {
                refreshServerStates(serverList, dataSource.getServerItems());
                adapter.notifyDataSetChanged();
            } else {
                // With no probe data yet, every server shows offline with no session flag. Shared
                // mode comes from the local session tracker alone.
                for (ServerBean bean : serverList) {
                    bean.setMacOnline(false);
                    bean.setSessionFlag(false);
                    boolean ifSessionExists = false;
                    ifSessionExists = RecentSessionTracker.getInstance(getContext()).hasSessionId(bean);
                    bean.setSharedMode(ifSessionExists);
                }
                adapter.notifyDataSetChanged();
            }
        } else {
            dataSource.deleteObserver(this);
        }
    }

    /**
     * Merges probe state into the beans first, then wraps each bean in a row in the same order. An
     * empty bean list gives an empty row list.
     */
    public ArrayList<ServerListItem> buildItems(List<ServerBean> serverBeans, Collection<ServerListItem> serverItems) {
        ArrayList<ServerListItem> items = new ArrayList<>();
        refreshServerStates(serverBeans, serverItems);
        for (ServerBean serverBean : serverBeans) {
            items.add(new ServerListItem(serverBean));
        }
        return items;
    }

    //刷新在线离线状态
    private void refreshServerStates(List<ServerBean> serverBeans, Collection<ServerListItem> serverItems) {
        // Each bean is first reset to offline with no session flag, so a server absent from the
        // probe shows offline. On a mac uid match, the bean takes the probe's online state, names,
        // feature mask, flags, token and logon data, and its session flag for this bean's own
        // session type. Shared mode is then set from the local tracker, match or not.
        boolean ifSessionExists;
        for (ServerBean bean : serverBeans) {
            bean.setMacOnline(false);
            bean.setSessionFlag(false);
            if (serverItems != null && serverItems.size() > 0) {
                for (ServerListItem serverItem : serverItems) {
                    ServerBean dataSourceBean = serverItem.getServer();
                    if (dataSourceBean != null && dataSourceBean.getMacUid().equals(bean.getMacUid())) {

                        bean.setMacOnline(dataSourceBean.isMacOnline());
                        bean.setMacName(dataSourceBean.getMacName());
                        bean.setHostName(dataSourceBean.getHostName());
                        bean.setSessionFlag(dataSourceBean.getSessionFlagFor(bean.getSessionType()));
                        bean.setFeatureMask(dataSourceBean.getFeatureMask());
                        bean.setFlags(dataSourceBean.getFlags());
                        bean.setSharedToken(dataSourceBean.getSharedToken());
                        bean.setLogon(dataSourceBean.isLogon());
                        bean.setLogonUser(dataSourceBean.getLogonUser());
                        bean.setLogonDomain(dataSourceBean.getLogonDomain());
                        // The first match wins. With probe items for uids A, B and A again, a bean
                        // with uid A copies the first A and stops scanning.
                        break;
                    }
                }
            }

            ifSessionExists = RecentSessionTracker.getInstance(getContext()).hasSessionId(bean);
            bean.setSharedMode(ifSessionExists);
        }
    }

    /**
     * Wraps beans without merging probe state, unlike the two-argument form. The list-change
     * receiver uses this form.
     */
    public ArrayList<ServerListItem> buildItems(List<ServerBean> serverBeans) {
        ArrayList<ServerListItem> items = new ArrayList<>();
        for (ServerBean serverBean : serverBeans) {
            items.add(new ServerListItem(serverBean));
        }
        return items;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with exactly this action string reach the receiver.
        filter.addAction("RECENT_SERVER_LIST_CHANGE");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("");
        // Exceptions here are ignored. The early-return path in onCreate leaves the receiver null
        // and unregistered.
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(receiver);
        } catch(Exception e) {}
    }

    protected class RecentServerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads beans and rebuilds rows without probe state. Online flags appear on the next
            // probe-finished update, which refreshes this new serverList.
            serverList = loadServerList();
            adapter.setServers(buildItems(serverList));
        }
    }

    private RecentServerReceiver receiver;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.trace("");
        // dataSource is set in onCreateView, so it stays null if no view was created.
        if (dataSource != null) {
            dataSource.deleteObserver(this);
        }
    }

    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        // Posted to the handler, so the visibility switch runs after the current change
        // notification has returned.
        private Runnable refreshEmptyState = new Runnable() {
            @Override
            public void run() {
                // An adapter with zero items shows the empty view and hides the list.
                final boolean empty = adapter.getItemCount() <= 0;
                recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
        };

        @Override
        public void onChanged() {
            // Only full data-set changes trigger the check. Item-range notifications are not
            // overridden and leave visibility as it is.
            handler.post(refreshEmptyState);
            super.onChanged();
        }
    };

    /**
     * Drives edit mode. While it is open, rows are checkable, the select-all box checks or clears
     * every row, and the clear item deletes checked servers from the repository.
     */
    class ActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {
        private MenuItem selectAllItem;

        private CheckBox selectAllCheckBox;

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode bVar, Menu menu) {
            setSelectMode(true);
            adapter.setCheckable(true);
            adapter.notifyDataSetChanged();

            bVar.getMenuInflater()
                    .inflate(R.menu.recent_frag_action_mode_menu, menu);

            selectAllItem = menu.findItem(R.id.menu_select_all);
            selectAllCheckBox = (CheckBox) selectAllItem.getActionView();

            selectAllCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A change caused by resetSelectAll is skipped once, leaving row
                            // selections as they are.
                            if (ignoreCheckChange) {
                                ignoreCheckChange = false;
                                return;
                            }
                            adapter.selectAll(isChecked);
                            adapter.notifyDataSetChanged();
                            ignoreCheckChange = false;
                        }
                    });

            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode bVar, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode bVar, MenuItem menuItem) {
            // Each enabled row counts as selected. Its stored record is found by account, session
            // type, mac uid and, for STE, the device tag, then deleted.
            if (menuItem.getItemId() == R.id.menu_clear) {
                boolean actionDone = false;
                for (ServerListItem serverListItem : adapter.getServers()) {
                    if (serverListItem.getEnabled()) {
                        actionDone = true;
                        ServerBean bean = serverListItem.getServer();
                        if (bean == null) {
                            logger.warn("serverListItem doesn't contain a valid serverBean");
                            continue;
                        }

                        FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode("ste");
                        if (edition == FlavorPolicy.Edition.STE && deviceId != null) {
                            ServerBean tempBean = serverRepository.getRepository().findServerByTypeAndTag(((MainActivity) getActivity()).getAccountName(),
                                    bean.getSessionType(), deviceId, bean.getMacUid());
                            serverRepository.getRepository().deleteServer(tempBean);
                        } else if (edition != FlavorPolicy.Edition.STE) {
                            ServerBean tempBean = serverRepository.getRepository().findServerByType(((MainActivity) getActivity()).getAccountName(),
                                    bean.getSessionType(), bean.getMacUid());
                            serverRepository.getRepository().deleteServer(tempBean);
                        } else {
                            logger.error("ServerBeanTag NullPointerException");
                        }
                    }
                }
                // The list is reloaded and rows are rebuilt with probe state only if at least one
                // row was enabled.
                if (actionDone) {
                    serverList = loadServerList();
                    adapter.setServers(buildItems(serverList, dataSource.getServerItems()));
                }
            }

            // The mode is not finished here, so it stays open after a clear.
            return false;
        }

        /**
         * Unchecks the select-all box only when it is checked, setting ignoreCheckChange so the
         * listener skips the clear of every row. It does nothing before the action mode has first
         * been created.
         */
        public void resetSelectAll() {
            if (selectAllCheckBox != null && selectAllCheckBox.isChecked()) {
                ignoreCheckChange = true;
                selectAllCheckBox.setChecked(false);
            }
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode bVar) {
            // Leaving edit mode hides the checkboxes and clears every row's selection.
            setSelectMode(false);
            adapter.setCheckable(false);
            adapter.notifyDataSetChanged();
            adapter.selectAll(false);
        }
    }

    /**
     * Runs UI work on the thread that created it in onCreate. Code 1 shows an error alert built
     * from the bundle, code 2 shows the progress dialog, and code 3 puts the connected user into
     * the disconnect dialog.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    Bundle textBundle = msg.getData();
                    String alertTitle = (String) textBundle.get("HINT_ALERT_TITLE");
                    String alertMessage = (String) textBundle.get("HINT_ALERT_MESSAGE");

                    AlertDialog errorDialog = createAlertDialog(alertTitle,
                            alertMessage,
                            AlertDialogType.ALERT_DIALOG_TYPE_NUKNOWN);
                    errorDialog.show();
                    break;
                case 2:
                    progressDialog.show();
                    break;
                case 3:
                    FulongServerDetailJson serverDetail = selectedItem.getServerDetail();
                    if (serverDetail != null) {
                        FulongServerDetailJson.FulongServerInfo fulongServerDetailInfo = serverDetail.getInfo();
                        AlertDialog dialog = getAlertDialog();
                        String connectedBy = fulongServerDetailInfo != null ? fulongServerDetailInfo.getConnectedBy() : null;
                        // The text changes only while the saved dialog is still showing and the
                        // detail names a connected user. Otherwise the _pre message stays.
                        if (dialog != null && dialog.isShowing() && fulongServerDetailInfo != null && !TextUtils.isEmpty(connectedBy)) {
                            dialog.setMessage(getString(R.string.force_disconnect_session_message, connectedBy));
                        }
                    }
                    break;
            }
        }
    }

}
