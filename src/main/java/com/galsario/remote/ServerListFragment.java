/*
 * Shows the account's remote servers in a pull-to-refresh list, rebuilds six adapters from each
 * ServerProbe result, and switches which adapter the RecyclerView shows based on the saved
 * ConnectionPreferences. RefreshController posts probe runs on a Handler, and results arrive in
 * update(). A finished probe regroups servers into normal and schedule groups; a failed one goes
 * to handleDiscoveryResult. A BroadcastReceiver, registered while the fragment is resumed, clears
 * the lists when connectivity drops and schedules probes when it returns or when a refresh
 * broadcast arrives. Search text, sorting, the view-pattern and group popups and a notification
 * banner all act on the same adapters and the shared filter state, while ContentStateView decides
 * which placeholder or list view is visible.
 */
package com.galsario.remote;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.task.DiscoveryError;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.adapter.GroupFilterAdapter;
import com.galsario.remote.adapter.GroupedServerAdapter;
import com.galsario.remote.adapter.HandlerDataObserver;
import com.galsario.remote.adapter.ServerClickListener;
import com.galsario.remote.adapter.ServerListAdapter;
import com.galsario.remote.adapter.ViewPatternAdapter;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.binding.FragmentMainRemoteBinding;
import com.galsario.remote.dialog.SortPopupWindow2;
import com.galsario.remote.flavor.FlavorPolicy;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.server.ConnectionPreferences;
import com.galsario.remote.server.ServerItem;
import com.galsario.remote.server.ServerListItem;
import com.galsario.remote.server.ServerProbe;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.utils.NetworkUtils;
import com.galsario.remote.view.ViewConfig;
import com.galsario.remote.widget.GroupFilterRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves four roles on one instance: LiveData observer for portal notifications, click listener
 * for every server adapter, listener for the sort popup, and java.util.Observer subscribed to
 * ServerProbe. All four callbacks share the fields below.
 */
public class ServerListFragment extends Fragment implements androidx.lifecycle.Observer<List<FulongNotificationJson>>,
        ServerClickListener, SortPopupWindow2.SortListener, Observer {

    /**
     * Last connectivity state seen by NetworkReceiver. It is UNKNOWN until the first broadcast,
     * then TRUE or FALSE; FALSE marks a return from offline, which triggers an immediate probe.
     */
    private static enum NetworkStatus{
        NT_STATUS_UNKNOWN,
        NT_STATUS_TRUE,
        NT_STATUS_FALSE,
    }

    private final Logger log = LoggerFactory.getLogger("ST-Remote");

    /**
     * Application settings used for the login check in onCreate, to suppress refreshes while login
     * is needed, and to decide whether the notification menu item comes back.
     */
    private LoginController2 appState;
    private UserPrefs preferences;
    /**
     * Shared ServerProbe instance, assigned and subscribed in onCreateView. onStart and doRefresh
     * dereference it, so they rely on onCreateView having run first.
     */
    private ServerProbe discovery = null;

    /**
     * Set to TRUE only by handleDiscoveryResult, for statuses 8 and 9 outside the STP edition.
     * Once set, doRefresh returns at once and this fragment starts no further probe.
     */
    private Boolean sessionEnded = Boolean.FALSE;
    /**
     * Read by ContentState to prefer the no-network view; NetworkReceiver and doRefresh write it.
     */
    private boolean networkAvailable = true;
    /**
     * Set when a probe reports status 7 and reset by the next probe that finishes with status 2 or
     * no task. While it is true, ContentState shows the error view.
     */
    private boolean serviceLocked = false;

    /**
     * One filter object handed by reference to both ServerListAdapter instances in
     * updateFilterState. applyGroupFilter and setShowOffline change it in place and then refresh,
     * so it stays null until setupRecyclerViews has finished.
     */
    private ServerListItem.ItemFilter filterState = null;

    /**
     * Servers handed to the flat adapters. After a finished probe it is the same list object as
     * allServers, so clearing it on going offline or on status 7 empties allServers too.
     */
    private ArrayList<ServerListItem> filteredServers;
    private ArrayList<ServerItem> filteredGroups;
    private ArrayList<ServerItem> groupItemsFiltered;
    /**
     * Groups from the last probe except ALL_PC, sorted with ServerComparator. They feed the
     * computer adapters and are the source that filterGroups copies from during a search.
     */
    private ArrayList<ServerItem> groupItems;
    private ArrayList<ServerItem> scheduleGroupItems;
    /**
     * Every group from the last probe, including ALL_PC. createGroupPopup creates it, groupServers
     * fills it and updateGroupFilter shows it in the group popup.
     */
    private ArrayList<ServerItem> groupItemsAll;
    /**
     * Flat list of every server in probe order. The search filter and the search-collapse listener
     * rebuild the flat adapters from it.
     */
    private ArrayList<ServerListItem> allServers;
    private SessionLauncher sessionLauncher;
    /**
     * Adapter currently attached to the RecyclerView. Only this one carries adapterObserver, and
     * ContentState compares it against the two schedule adapters.
     */
    private RecyclerView.Adapter currentAdapter;

    /**
     * Each adapter kind exists as a pair built with a second argument of 0 and 1. switchAdapter
     * takes the 1-variant while showGroup is true.
     */
    private ServerListAdapter serverGroupAdapter;
    private ServerListAdapter serverAdapter;
    private GroupedServerAdapter computerGroupAdapter;
    private GroupedServerAdapter computerAdapter;
    private GroupedServerAdapter scheduleAdapter;
    private GroupedServerAdapter scheduleGroupAdapter;
    private ViewPatternAdapter viewPatternAdapter;
    /**
     * A single observer instance, created lazily in switchAdapter with the handler and
     * refreshController and moved from adapter to adapter on every switch.
     */
    private HandlerDataObserver adapterObserver;

    private GroupFilterAdapter groupFilterAdapter;

    private SearchView searchView;
    private SortPopupWindow2 sortPopup;
    private PopupWindow viewPatternPopup;
    private PopupWindow groupPopup;

    /**
     * Id of the notification currently in the banner, as a decimal string; the never-show button
     * records this value.
     */
    private String pendingNotificationId;

    /**
     * Server of the last touched row, taken from the row's tag by the RecyclerView touch listener.
     * onItemClick acts on it; it is null before any row is touched.
     */
    private ServerListItem selectedServer;

    private NotificationViewModel notificationViewModel;

    private View scheduleFilterLayout;

    private final RefreshController refreshController = new RefreshController();
    /**
     * Created on the thread that constructs the fragment. Refresh runnables, discovery result
     * handling and the adapter observer all post to it.
     */
    private Handler handler = new Handler();

    /**
     * Whether the group popup has the schedule filter selected. updateGroupFilter forces it to
     * true when the saved type is SCHEDULE but never clears it.
     */
    private boolean scheduleMode;
    /**
     * Latest search text. update() reapplies it after a probe and showNoResults quotes it; it is
     * null until the first text change.
     */
    private String searchQuery;

    /**
     * Saved view options. getHasAudio is the compact toggle and selects the 1-variant adapters.
     * getHasClipboard shows offline servers. getHasFileTransfer is the device-name toggle and adds
     * host names to search. getHasKeyboard is the logon-user toggle and adds logon users to
     * search. getAutoConnect enables the schedule filter.
     */
    private ConnectionPreferences viewFilter;

    private FragmentMainRemoteBinding binding;

    /**
     * Re-runs the state view's onContentChanged transition. It does nothing until onCreateView has
     * installed the ContentStateView.
     */
    public void refreshStateView(){
        refreshController.notifyStateView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        log.trace("");
        // Check if the user is already logged in.
        appState = ((RemoteApp)getActivity().getApplication()).getSettings();
        // Without a login or an account, the app logs out, restarts and finishes this activity.
        // Returning here skips creating preferences, viewFilter and the view model.
        if (appState.isLoginNeeded()|| null == appState.getAccount()){
            ((RemoteApp)getActivity().getApplicationContext()).logoutAndRestart(false, true, false);
            getActivity().finish();
            return;
        }

        // Preferences are scoped to the logged-in account, and viewFilter reads the stored view
        // options from them.
        preferences = new UserPrefs(getActivity().getApplicationContext(),appState.getAccount());
        viewFilter = new ConnectionPreferences(preferences);
        // Scoped to this fragment's ViewModelStore, so the pending notification list survives
        // configuration changes.
        notificationViewModel = new ViewModelProvider(this).get(NotificationViewModel.class);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // sessionLauncher stays null when the host does not implement SessionLauncher; the connect
        // and file-transfer actions call through it.
        if (context instanceof SessionLauncher){
            sessionLauncher = (SessionLauncher) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to an activity it is no longer attached to.
        sessionLauncher = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads the account's servers each time the fragment becomes visible. discovery is
        // assigned in onCreateView, which the fragment lifecycle runs before onStart.
        discovery.loadAccountServers();

        // prefsObserver is added here and removed in onPause, so schedule-access changes are
        // handled only while the fragment is visible.
        AnalyticsTracker.getInstance().addObserver(prefsObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        log.trace("");
        // The receiver is registered only while resumed; onPause unregisters it and cancels any
        // pending refresh.
        registerNetworkReceiver();
    }

    @Override
    public void onPause(){
        super.onPause();
        log.trace("");
        unregisterNetworkReceiver();
        // Cancelling keeps a pending probe from running while the fragment is paused.
        refreshController.cancelRefresh();

        AnalyticsTracker.getInstance().deleteObserver(prefsObserver);
    }

    /**
     * The row body, its icon and action_connect start a desktop session. action_detail opens the
     * detail dialog, and action_file_transfer starts a file-transfer session. Each acts on
     * selectedServer, which the row touch listener set; when it is null, only a warning is logged.
     */
    @Override
    public void onItemClick(View v){
        switch(v.getId()){
            case R.id.action_connect:
            case R.id.item_content_container:
            case R.id.item_icon:
                if (selectedServer != null) {
                    SessionConfig config = new SessionConfig.SessionConfigBuilder()
                            .setSessionType(Session.SESSION_TYPE.DESKTOP).build();
                    sessionLauncher.onSessionRequested(selectedServer, config);
                } else {
                    log.warn("onServerClick currentSelectedServerItem null exception");
                }
                break;
            case R.id.action_detail:
                if (selectedServer != null) {
                    showServerDetail(selectedServer);
                } else {
                    log.warn("onServerClick currentSelectedServerItem null exception");
                }
                break;
            case R.id.action_file_transfer:
                if (selectedServer != null) {
                    SessionConfig config = new SessionConfig.SessionConfigBuilder()
                            .setSessionType(Session.SESSION_TYPE.FILE_TRANSFER).build();
                    sessionLauncher.onSessionRequested(selectedServer, config);
                } else {
                    log.warn("onServerClick currentSelectedServerItem null exception");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The same toggle goes to all four grouped adapters, so a group's expanded state matches
     * whichever of them switchAdapter shows next.
     */
    @Override
    public void onGroupClick(int groupIndex, String groupName){
        computerGroupAdapter.toggleGroup(groupIndex, groupName);
        computerAdapter.toggleGroup(groupIndex, groupName);
        scheduleAdapter.toggleGroup(groupIndex, groupName);
        scheduleGroupAdapter.toggleGroup(groupIndex, groupName);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Popups are closed on rotation or resize. groupPopup in particular was sized from half
        // the display width when it was created.
        if (groupPopup != null && groupPopup.isShowing()) {
            groupPopup.dismiss();
        }
        if (sortPopup != null && sortPopup.isShowing()) {
            sortPopup.dismiss();
        }
        if (viewPatternPopup != null && viewPatternPopup.isShowing()) {
            viewPatternPopup.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search view and menu item belong to MainActivity, so the host activity must be
        // MainActivity; this fragment only installs listeners on them.
        searchView = ((MainActivity) getActivity()).getSearchView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    searchView.clearFocus();
                    return true;
                }

                public boolean onQueryTextChange(String newText) {
                    // Every adapter gets the text, not only the visible one, so a later
                    // switchAdapter shows consistent results. applyQueryFilter then pushes the
                    // filtered lists.
                    setSearchQuery(newText);
                    serverAdapter.setSearchText(newText);
                    serverGroupAdapter.setSearchText(newText);
                    computerAdapter.setSearchText(newText);
                    computerGroupAdapter.setSearchText(newText);
                    scheduleAdapter.setSearchText(newText);
                    scheduleGroupAdapter.setSearchText(newText);
                    applyQueryFilter(newText);
                    return true;
                }
            });
        }

        MenuItem searchMenuItem = ((MainActivity) getActivity()).getSearchMenuItem();
        if (searchMenuItem != null) {
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                // Expanding search hides the other toolbar actions and puts all six adapters into
                // searching mode; collapsing invalidates the options menu to rebuild them.
                public boolean onMenuItemActionExpand(MenuItem item) {
                    ((MainActivity) getActivity()).setSearchExpanded(true);
                    serverAdapter.setSearching(true);
                    serverGroupAdapter.setSearching(true);
                    computerAdapter.setSearching(true);
                    computerGroupAdapter.setSearching(true);
                    scheduleAdapter.setSearching(true);
                    scheduleGroupAdapter.setSearching(true);
                    menu.findItem(R.id.menu_notification).setVisible(false);
                    menu.findItem(R.id.menu_feedback).setVisible(false);
                    menu.findItem(R.id.menu_setting).setVisible(false);
                    menu.findItem(R.id.menu_contact).setVisible(false);
                    menu.findItem(R.id.menu_test).setVisible(false);
                    return true;
                }

                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Rebuilding the menu and restoring the full server and group lists undo both
                    // the hidden items and any search filtering. The notification item returns
                    // only when a notification of that kind exists or login is needed.
                    getActivity().invalidateOptionsMenu();
                    ((MainActivity) getActivity()).setSearchExpanded(false);
                    serverAdapter.setSearching(false);
                    serverAdapter.setItems(allServers);
                    serverGroupAdapter.setSearching(false);
                    serverGroupAdapter.setItems(allServers);
                    computerAdapter.setSearching(false);
                    computerAdapter.setGroups(groupItems);
                    computerGroupAdapter.setSearching(false);
                    computerGroupAdapter.setGroups(groupItems);
                    scheduleAdapter.setSearching(false);
                    scheduleAdapter.setGroups(scheduleGroupItems);
                    scheduleGroupAdapter.setSearching(false);
                    scheduleGroupAdapter.setGroups(scheduleGroupItems);
                    if (PortalNotifications.hasNotificationOfKind(true) || appState.isLoginNeeded()) {
                        menu.findItem(R.id.menu_notification).setVisible(true);
                    }
                    menu.findItem(R.id.menu_feedback).setVisible(true);
                    menu.findItem(R.id.menu_setting).setVisible(true);
                    return true;
                }
            });
        }
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Unlike onConfigurationChanged, this calls dismiss without checking isShowing. It runs when
     * the list is flushed for offline.
     */
    private void dismissPopups() {
        if (groupPopup != null) {
            groupPopup.dismiss();
        }
        if (sortPopup != null) {
            sortPopup.dismiss();
        }
        if (viewPatternPopup != null) {
            viewPatternPopup.dismiss();
        }
    }

    private void applyQueryFilter(String query) {
        // Empty text while search is collapsed means there is nothing to filter. Once search is
        // expanded, an empty query still runs and keeps every server whose mac name is non-null,
        // because any string contains "".
        if (query.isEmpty() && !((MainActivity) getActivity()).isSearchExpanded()) {
            return;
        }
        // Lower-cased once here with the default locale; matchesQuery lower-cases each server
        // field the same way before comparing.
        String needle = query.toLowerCase();
        filterGroups(needle);
        filterServers(needle);
    }

    /**
     * Builds new ServerItem copies instead of pruning groupItems, so the unfiltered groups stay
     * intact for the collapse listener and the next search. With needle "lab", a group holding
     * "Lab-1" and "Office" becomes a copy holding only "Lab-1". A group with no match is dropped
     * unless the needle is empty.
     */
    private void filterGroups(String needle) {
        ArrayList<ServerItem> filtered = new ArrayList<>();

        for (ServerItem group : groupItems) {
            // The copy keeps the original group's count, not the number of children that matched.
            ServerItem copy = new ServerItem(group.getType(), group.getFavorite(),
                    group.getName(), group.getTagId(), group.getCount());
            for (ServerListItem item : group.children) {
                ServerBean server = item.getServer();
                if (matchesQuery(needle, server)) {
                    copy.children.add(item);
                }
            }
            if (needle.isEmpty() || copy.children.size() > 0) {
                filtered.add(copy);
            }
        }
        computerAdapter.updateGroups(filtered);
        computerGroupAdapter.updateGroups(filtered);

        // Schedule groups are filtered with the same rule, after the computer adapters have been
        // updated.
        filterScheduleGroups(needle);
    }

    /**
     * Same copy-and-prune rule as filterGroups, applied to scheduleGroupItems and sent to the two
     * schedule adapters.
     */
    private void filterScheduleGroups(String needle) {
        ArrayList<ServerItem> filtered = new ArrayList<>();

        for (ServerItem group : scheduleGroupItems) {
            ServerItem copy = new ServerItem(group.getType(), group.getFavorite(),
                    group.getName(), group.getTagId(), group.getCount());
            for (ServerListItem item : group.children) {
                ServerBean server = item.getServer();
                if (matchesQuery(needle, server)) {
                    copy.children.add(item);
                }
            }
            if (needle.isEmpty() || copy.children.size() > 0) {
                filtered.add(copy);
            }
        }
        scheduleAdapter.updateGroups(filtered);
        scheduleGroupAdapter.updateGroups(filtered);
    }

    /**
     * Flat counterpart of filterGroups: keeps the allServers entries whose server matches and
     * passes the result to both ServerListAdapter instances through updateItems.
     */
    private void filterServers(String needle) {
        ArrayList<ServerListItem> filtered = new ArrayList<>();
        for (ServerListItem item : allServers) {
            ServerBean server = item.getServer();
            if (matchesQuery(needle, server)) {
                filtered.add(item);
            }
        }
        serverAdapter.updateItems(filtered);
        serverGroupAdapter.updateItems(filtered);
    }

    /**
     * The mac name is always searched. The logon user is searched only while getHasKeyboard is on,
     * and the host name only while getHasFileTransfer is on. Query "dev" against mac name "PC1"
     * and host "dev-box" matches only while getHasFileTransfer is true. A null query or server
     * returns false.
     */
    private boolean matchesQuery(String query, ServerBean server){
        boolean match = false;
        if (query == null || server == null) return match;

        String needle = query.toLowerCase();

        String macName = server.getMacName();
        if( macName != null ){
            match = macName.toLowerCase().contains(needle);
        }

        if(viewFilter.getHasKeyboard()){
            String logonUser = server.getLogonUser();
            if( logonUser != null ){
                match = (match || logonUser.toLowerCase().contains( needle ));
            }
        }

        if(viewFilter.getHasFileTransfer()){
            String hostName = server.getHostName();
            if(hostName != null ){
                match = (match || hostName.toLowerCase().contains( needle ));
            }
        }

        return match;
    }

    /**
     * Stops ServerProbe notifications once the view is gone, since update() works on the adapters
     * and the binding.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log.trace("");
        if (discovery != null) {
            discovery.deleteObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.trace("");
        // Unregistering again here is harmless, because the helper swallows the exception thrown
        // for a receiver that is not registered.
        unregisterNetworkReceiver();
    }

    /**
     * Both flat adapters get the same list as their source items and as their displayed items.
     */
    public void setServers(ArrayList<ServerListItem> filtered){
        filteredServers = filtered;
        serverAdapter.setSourceItems(filteredServers);
        serverGroupAdapter.setSourceItems(filteredServers);
        serverAdapter.setItems(filteredServers);
        serverGroupAdapter.setItems(filteredServers);
    }

    public ArrayList<ServerListItem> getServers(){
        return filteredServers;
    }

    /**
     * The computer adapters take the given list as their source; the schedule adapters always take
     * scheduleGroupItems, whatever is passed.
     */
    public void setGroups(ArrayList<ServerItem> filtered){
        filteredGroups = filtered;
        computerAdapter.setSourceGroups(filteredGroups);
        computerGroupAdapter.setSourceGroups(filteredGroups);
        scheduleAdapter.setSourceGroups(scheduleGroupItems);
        scheduleGroupAdapter.setSourceGroups(scheduleGroupItems);
    }

    /**
     * Created with the fragment and reused for every register/unregister pair. doRefresh also
     * writes its lastStoppedTime.
     */
    protected NetworkReceiver networkReceiver = new NetworkReceiver();
    private class NetworkReceiver extends BroadcastReceiver {
        private NetworkStatus networkStatus = NetworkStatus.NT_STATUS_UNKNOWN;
        /**
         * Epoch milliseconds at which doRefresh last started a probe, or 0 before the first one.
         */
        public long lastStoppedTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log.trace("intent.action:{}", action);

            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        networkAvailable = true;
                        boolean isNetworkRestored = 0L < lastStoppedTime;
                        // True when more than 5000 ms have passed since the last probe start.
                        // While lastStoppedTime is still 0, the difference is the whole epoch
                        // time, so it is true. A probe at 100000 and a reconnect at 103000 give
                        // 3000, which is not too long.
                        boolean stoppedTooLong = new Date().getTime() - lastStoppedTime > 5000;
                        log.debug("mNetworkStatus:{}, stoppedTooLong:{}", networkStatus, stoppedTooLong);
                        // Nothing is scheduled while login is needed. Coming back from FALSE
                        // probes immediately; otherwise a connection whose last probe is over 5000
                        // ms old probes after 10000 ms.
                        if ((networkStatus == NetworkStatus.NT_STATUS_FALSE || stoppedTooLong) && !appState.isLoginNeeded()) {
                            // From OFFLINE mode, cloud discovery immediately
                            if (networkStatus == NetworkStatus.NT_STATUS_FALSE) {
                                log.trace("switch from OFFLINE mode, cloud discovery immediately.");
                                refreshController.scheduleRefresh(0);
                            } else if (stoppedTooLong) {
                                refreshController.scheduleRefresh(10000);
                            }
                        }
                        networkStatus = NetworkStatus.NT_STATUS_TRUE;
                    } else {
                        // flush for offline
                        log.warn("network is not available, flush serverlist and abort refresh agent");
                        // Going offline clears all six adapters and the flat list, stops the
                        // pending refresh and closes the popups, so no server remains selectable
                        // while disconnected.
                        networkAvailable = false;
                        computerAdapter.clearGroups(true);
                        computerGroupAdapter.clearGroups(true);
                        scheduleAdapter.clearGroups(true);
                        scheduleGroupAdapter.clearGroups(true);
                        serverAdapter.clearItems(true);
                        serverGroupAdapter.clearItems(true);
                        filteredServers.clear();
                        refreshController.cancelRefresh();

                        dismissPopups();
                        networkStatus = NetworkStatus.NT_STATUS_FALSE;
                    }
                    break;
                // Sending this action forces an immediate probe.
                case REFRESH_SERVERLIST_BROADCAST: {
                    refreshController.scheduleRefresh(0);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void registerNetworkReceiver() {
        log.trace("");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(REFRESH_SERVERLIST_BROADCAST);
        // The receiver is registered on the activity, and unregisterNetworkReceiver removes it
        // through the same activity.
        getActivity().registerReceiver(networkReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        log.trace("");
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as when onDestroy follows onPause; the empty catch absorbs it.
        try {
            getActivity().unregisterReceiver(networkReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Passes the item as a Serializable argument under "ServerListItem" to MainDetailFragment. If
     * show fails, for example after the activity has saved its state, the error is logged rather
     * than thrown.
     */
    private void showServerDetail(ServerListItem server){
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Bundle args = new Bundle();
        args.putSerializable("ServerListItem", server);
        MainDetailFragment dialog = new MainDetailFragment();
        dialog.setArguments(args);
        try {
            dialog.show(fm, "MainFragmentDetail");
        } catch (Exception e) {
            log.error("show mainFragmentDetail error:\n", e);
        }
    }

    /**
     * Implemented by the host context. It receives the chosen server together with a SessionConfig
     * whose session type is DESKTOP or FILE_TRANSFER.
     */
    public interface SessionLauncher {
        void onSessionRequested(ServerListItem server, SessionConfig sessionConfig);
    }

    /**
     * Called by SortPopupWindow2 through setListener. Reads the saved sort type and order from
     * preferences and gives them to all six adapters, visible or not.
     */
    @Override
    public void onSortChanged() {
        String sortType = preferences.getServersSortType();
        String sortOrder = preferences.getServersSortOrder();
        serverAdapter.setSortKey(sortType, sortOrder);
        serverGroupAdapter.setSortKey(sortType, sortOrder);
        computerAdapter.setSortKey(sortType, sortOrder);
        computerGroupAdapter.setSortKey(sortType, sortOrder);
        scheduleAdapter.setSortKey(sortType, sortOrder);
        scheduleGroupAdapter.setSortKey(sortType, sortOrder);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        log.trace("");

        // Inflate the layout and get views
        binding = FragmentMainRemoteBinding.inflate(inflater, container, false);
        SwipeRefreshLayout rootView = binding.getRoot();

        binding.sbaSubscriptionLearnMore.setOnClickListener(view -> openLearnMore(view));

        // The lists are created before the adapters and the discovery subscription, because
        // update() and groupServers clear and fill them. groupItemsAll is created later, in
        // createGroupPopup.
        filteredServers = new ArrayList<>();
        filteredGroups = new ArrayList<>();

        allServers = new ArrayList<>();
        groupItems = new ArrayList<>();
        groupItemsFiltered = new ArrayList<>();
        scheduleGroupItems = new ArrayList<>();

        binding.swipeRefresh.setColorSchemeResources(
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark);
        // The spinner starts on because a probe is scheduled at the end of this method; update()
        // or the error path turns it off.
        if (!binding.swipeRefresh.isRefreshing()) {
            binding.swipeRefresh.setRefreshing(true);
        }
        binding.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                log.trace("");
                // A pull starts a probe at once, through the same controller that timers and
                // broadcasts use.
                refreshController.scheduleRefresh(0);
            }
        });

        binding.refreshingHint.setVisibility(View.GONE);
        binding.searchEmptyView.setVisibility(View.GONE);
        binding.stbHelpLink.setText(Html.fromHtml(
                String.format(
                        Locale.US,
                        getString(R.string.stb_help_link),
                        getString(R.string.stb_help_website)
                )));
        binding.stbHelpLink.setMovementMethod(LinkMovementMethod.getInstance());
        binding.remoteEmpty.setVisibility(View.GONE);
        binding.fulongTimeoutErrorView.setVisibility(View.GONE);
        binding.noSubscriptionView.setVisibility(View.GONE);
        binding.noNetworkView.setVisibility(View.GONE);
        // The constructor order is loading, empty, list, noResults, placeholder, noNetwork, error,
        // footer. So remoteEmpty fills the loading slot, refreshingHint the empty slot,
        // noSubscriptionView the placeholder slot and scheduleEmptyView the footer slot.
        refreshController.setStateView(
                new ContentStateView(
                        binding.remoteEmpty,
                        binding.refreshingHint,
                        binding.streamerContentView,
                        binding.searchEmptyView,
                        binding.noSubscriptionView,
                        binding.noNetworkView,
                        binding.fulongTimeoutErrorView,
                        binding.scheduleEmptyView));
        // adapters
        serverAdapter = new ServerListAdapter(getContext(), 0);
        // switchAdapter uses the variant built with second argument 1 while the compact toggle
        // (getHasAudio) is on, and the one built with 0 otherwise.
        serverAdapter.setFilterOption(viewFilter);
        serverGroupAdapter = new ServerListAdapter(getContext(), 1);
        serverGroupAdapter.setFilterOption(viewFilter);

        computerAdapter = new GroupedServerAdapter(getContext(), 0, preferences);
        computerAdapter.setFilterOption(viewFilter);

        // The extra true argument and the SCHEDULE group type mark the two schedule adapters,
        // which receive scheduleGroupItems rather than groupItems.
        scheduleAdapter = new GroupedServerAdapter(getContext(), 0, preferences, true);
        scheduleAdapter.setGroupType(ServerItem.GroupType.SCHEDULE, null);
        scheduleAdapter.setFilterOption(viewFilter);

        scheduleGroupAdapter = new GroupedServerAdapter(getContext(), 1, preferences, true);
        scheduleGroupAdapter.setGroupType(ServerItem.GroupType.SCHEDULE, null);
        scheduleGroupAdapter.setFilterOption(viewFilter);

        computerGroupAdapter = new GroupedServerAdapter(getContext(), 1, preferences);
        computerGroupAdapter.setFilterOption(viewFilter);

        // Applies the saved sort type and order to every adapter's sorter before any data arrives.
        updateServerCounts();

        binding.remoteRecyclerView.setFocusable(false);

        // Needs the adapters and viewFilter created above. It builds the popups, attaches the
        // first adapter and creates filterState.
        setupRecyclerViews();

        // discovery is subscribed before the first probe is scheduled, so that probe's result
        // reaches update().
        discovery = ServerProbe.getInstance(getActivity().getApplicationContext());
        discovery.subscribe(this);
        refreshController.scheduleRefresh(0);
        // Enables the options menu so the search listeners get installed. The notification
        // LiveData below is bound to the view lifecycle, so onChanged stops after onDestroyView.
        setHasOptionsMenu(true);

        // Observe pending portal notifications
        notificationViewModel.getNotifications().observe(getViewLifecycleOwner(), this);

        return rootView;
    }

    private void openLearnMore(View view) {
        // Opens the learn-more link with no history entry; if no app can handle it, only the stack
        // trace is printed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.sba_learn_link)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(intent);
        }catch(ActivityNotFoundException e){
            e.printStackTrace();
        }
    }

    /**
     * Adapter choice: a SCHEDULE group type wins, then COMPUTER mode uses the flat
     * ServerListAdapters, and any other mode uses the GroupedServerAdapters. showGroup picks the
     * 1-variant of the chosen pair. For example, mode GROUP with type ALL_PC and showGroup false
     * gives computerAdapter.
     */
    private void switchAdapter(boolean showGroup, ViewConfig.ViewPattern mode, ServerItem.GroupType groupType) {
        if (currentAdapter != null) {
            // Moving the observer means only the displayed adapter reports data changes to
            // refreshController.
            currentAdapter.unregisterAdapterDataObserver(adapterObserver);
        }

        if (groupType == ServerItem.GroupType.SCHEDULE) {
            currentAdapter = showGroup ? scheduleGroupAdapter : scheduleAdapter;
        } else if (mode == ViewConfig.ViewPattern.VIEW_PATTERN_COMPUTER) {
            currentAdapter = showGroup ? serverGroupAdapter : serverAdapter;
        } else {
            currentAdapter = showGroup ? computerGroupAdapter : computerAdapter;
        }
        if (adapterObserver == null) {
            adapterObserver = new HandlerDataObserver(handler, refreshController);
        }
        currentAdapter.registerAdapterDataObserver(adapterObserver);
        binding.remoteRecyclerView.setAdapter(currentAdapter);
        // Forces a rebind, so the newly attached adapter reports its current contents.
        currentAdapter.notifyDataSetChanged();
    }

    /**
     * Only copies the saved sort type and order into each adapter's sorter; no adapter is
     * refreshed here.
     */
    private void updateServerCounts() {
        String sortType = preferences.getServersSortType();
        String sortOrder = preferences.getServersSortOrder();
        serverAdapter.getSorter().setSort(sortType, sortOrder);
        serverGroupAdapter.getSorter().setSort(sortType, sortOrder);
        computerAdapter.getSorter().setSort(sortType, sortOrder);
        computerGroupAdapter.getSorter().setSort(sortType, sortOrder);
        scheduleAdapter.getSorter().setSort(sortType, sortOrder);
        scheduleGroupAdapter.getSorter().setSort(sortType, sortOrder);
    }

    /**
     * Saves the group type and tag, updates the shared filterState and the computer adapters'
     * group type, then switches adapter. For GROUP, tagId must be a decimal integer string,
     * because Integer.valueOf parses it. SCHEDULE falls through to default: filterState and the
     * computer adapters stay as they are, and switchAdapter picks a schedule adapter.
     */
    public void applyGroupFilter(ServerItem.GroupType groupType, String tagId) {
        viewFilter.setSortType(groupType);
        viewFilter.setTagId(tagId);

        switch (groupType) {
            case DEFAULT_GROUP: {
                filterState.setExcluded(false);
                // DEFAULT_GROUP filters on a null value with the flag true, the same pairing
                // updateFilterState uses for this type.
                filterState.setFilterValue(null, true);
                computerAdapter.setGroupType(ServerItem.GroupType.DEFAULT_GROUP, null);
                computerGroupAdapter.setGroupType(ServerItem.GroupType.DEFAULT_GROUP, null);
                break;
            }
            case ALL_PC: {
                // ALL_PC marks the filter as excluded and leaves the previous filter value in
                // place.
                filterState.setExcluded(true);
                computerAdapter.setGroupType(ServerItem.GroupType.ALL_PC, null);
                computerGroupAdapter.setGroupType(ServerItem.GroupType.ALL_PC, null);
                break;
            }
            case GROUP: {
                filterState.setExcluded(false);
                filterState.setFilterValue(tagId, false);
                computerAdapter.setGroupType(ServerItem.GroupType.GROUP, Integer.valueOf(tagId));
                computerGroupAdapter.setGroupType(ServerItem.GroupType.GROUP, Integer.valueOf(tagId));
                break;
            }
            default:
                break;
        }
        switchAdapter(viewFilter.getHasAudio(), viewFilter.getMode(), groupType);

        // Only the four non-schedule adapters are refreshed here.
        serverAdapter.refresh();
        serverGroupAdapter.refresh();
        computerAdapter.refresh();
        computerGroupAdapter.refresh();
    }

    /**
     * Builds the view-options popup from ViewConfig rows, marks the saved choices as selected and
     * handles taps by flipping the matching viewFilter flag. The variable names differ from their
     * patterns: keyboard is SHOW_OFFLINE, clipboard is SHOW_DEVICE_NAME and fileTransfer is
     * SHOW_LOGON_USER.
     */
    private void createViewPatternPopup() {
        ArrayList<ViewConfig> mViewConfigList = new ArrayList<>();
        ViewConfig byComputers = new ViewConfig(ViewConfig.ViewPattern.VIEW_PATTERN_COMPUTER,
                R.string.view_filter_computer_view, false);
        ViewConfig byGroups = new ViewConfig(ViewConfig.ViewPattern.VIEW_PATTERN_GROUP,
                R.string.view_filter_group_view, false);
        ViewConfig compact = new ViewConfig(ViewConfig.ViewPattern.VIEW_PATTERN_COMPACT,
                R.string.view_filter_compact_view, false);
        ViewConfig keyboard = new ViewConfig(ViewConfig.ViewPattern.VIEW_PATTERN_SHOW_OFFLINE,
                R.string.view_filter_show_offline, false);
        ViewConfig clipboard = new ViewConfig(ViewConfig.ViewPattern.VIEW_PATTERN_SHOW_DEVICE_NAME,
                R.string.view_filter_show_device_name, false);
        ViewConfig fileTransfer = new ViewConfig(ViewConfig.ViewPattern.VIEW_PATTERN_SHOW_LOGON_USER,
                R.string.view_filter_show_logon_user, false);
        ViewConfig collapse = new ViewConfig(ViewConfig.ViewPattern.VIEW_PATTERN_COLLPASE_ALL,
                R.string.view_filter_collpase_all, false);
        ViewConfig expand = new ViewConfig(ViewConfig.ViewPattern.VIEW_PATTERN_EXPAND_ALL,
                R.string.view_filter_expand_all, false);

        // The display mode comes from the edition with code "ste", and capability bit 13 forces
        // COMPACT. Only in COMPACT mode is the logon-user row added to the list.
        FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode("ste");
        DiscoveryError.DisplayMode productDisplayMode = edition.displayMode;
        DiscoveryError.DisplayMode accountDisplayMode = productDisplayMode;
        if (PortalNotifications.hasCapabilityBit13()) {
            accountDisplayMode = DiscoveryError.DisplayMode.COMPACT;
        }
        boolean compactMode = (accountDisplayMode == DiscoveryError.DisplayMode.COMPACT);

        mViewConfigList.add(byComputers);
        mViewConfigList.add(byGroups);
        mViewConfigList.add(collapse);
        mViewConfigList.add(expand);
        mViewConfigList.add(compact);
        mViewConfigList.add(keyboard);
        mViewConfigList.add(clipboard);
        if (compactMode) {
            mViewConfigList.add(fileTransfer);
        }

        // Each row's selection mirrors the viewFilter getter that a tap on that row flips below.
        keyboard.setSelected(viewFilter.getHasClipboard());
        clipboard.setSelected(viewFilter.getHasFileTransfer());
        fileTransfer.setSelected(viewFilter.getHasKeyboard());
        compact.setSelected(viewFilter.getHasAudio());
        ViewConfig.ViewPattern mode = viewFilter.getMode();
        // Only the two layout modes are preselected; any other saved mode leaves both of them
        // unselected.
        switch (mode) {
            case VIEW_PATTERN_GROUP:
                byGroups.setSelected(true);
                break;
            case VIEW_PATTERN_COMPUTER:
                byComputers.setSelected(true);
                break;
            default:
                break;
        }

        viewPatternAdapter = new ViewPatternAdapter(getContext(), mViewConfigList);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.view_pattern_select_layout, null, false);
        viewPatternPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        viewPatternPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_window));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewPatternPopup.setElevation(40);
        }
        RecyclerView viewSelectorRV = view.findViewById(R.id.view_selector_recycler_view);
        viewSelectorRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        viewSelectorRV.setAdapter(viewPatternAdapter);
        viewSelectorRV.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), viewSelectorRV, new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ViewConfig item = (ViewConfig) v.getTag();
                // A row whose isVisible is false only shows a tip and changes nothing.
                if (!item.isVisible()) {
                    Toast.makeText(ServerListFragment.this.getActivity(), R.string.view_filter_on_disabled_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                ViewConfig.ViewPattern pattern = item.getPattern();

                switch (pattern) {
                    case VIEW_PATTERN_COMPACT: {
                        // Compact flips getHasAudio, and switchAdapter then swaps to the other
                        // adapter of the current pair.
                        boolean hasAudio = !viewFilter.getHasAudio();
                        viewFilter.setHasAudio(hasAudio);
                        switchAdapter(viewFilter.getHasAudio(),
                                viewFilter.getMode(),
                                viewFilter.getSortType());
                        break;
                    }
                    case VIEW_PATTERN_SHOW_OFFLINE: {
                        boolean showOffline = !viewFilter.getHasClipboard();
                        viewFilter.setHasClipboard(showOffline);
                        // Showing offline servers changes what is filtered in, so all six adapters
                        // refresh. The device-name and logon-user toggles below only rebind rows.
                        setShowOffline(showOffline);
                        break;
                    }
                    case VIEW_PATTERN_SHOW_DEVICE_NAME: {
                        boolean value = !viewFilter.getHasFileTransfer();
                        viewFilter.setHasFileTransfer(value);
                        refreshAllAdapters();
                        break;
                    }
                    case VIEW_PATTERN_SHOW_LOGON_USER: {
                        boolean value = !viewFilter.getHasKeyboard();
                        viewFilter.setHasKeyboard(value);
                        refreshAllAdapters();
                        break;
                    }
                    case VIEW_PATTERN_GROUP:
                        viewFilter.setMode(ViewConfig.ViewPattern.VIEW_PATTERN_GROUP);
                        switchAdapter(viewFilter.getHasAudio(),
                                ViewConfig.ViewPattern.VIEW_PATTERN_GROUP,
                                viewFilter.getSortType());
                        break;
                    case VIEW_PATTERN_COMPUTER:
                        viewFilter.setMode(ViewConfig.ViewPattern.VIEW_PATTERN_COMPUTER);
                        switchAdapter(viewFilter.getHasAudio(),
                                ViewConfig.ViewPattern.VIEW_PATTERN_COMPUTER,
                                viewFilter.getSortType());
                        break;
                    // Collapse and expand act only on the two computer adapters and are one-shot
                    // actions, which is why they are kept out of applyPattern below.
                    case VIEW_PATTERN_COLLPASE_ALL:
                        computerAdapter.setDeselectAll(true);
                        computerAdapter.setSelectAll(false);
                        computerGroupAdapter.setDeselectAll(true);
                        computerGroupAdapter.setSelectAll(false);
                        computerAdapter.notifyDataSetChanged();
                        computerGroupAdapter.notifyDataSetChanged();
                        break;
                    case VIEW_PATTERN_EXPAND_ALL:
                        computerAdapter.setDeselectAll(false);
                        computerAdapter.setSelectAll(true);
                        computerGroupAdapter.setDeselectAll(false);
                        computerGroupAdapter.setSelectAll(true);
                        computerAdapter.notifyDataSetChanged();
                        computerGroupAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                // applyPattern records the chosen row in the popup adapter; collapse and expand
                // leave no selection behind.
                if (pattern != ViewConfig.ViewPattern.VIEW_PATTERN_COLLPASE_ALL &&
                        pattern != ViewConfig.ViewPattern.VIEW_PATTERN_EXPAND_ALL) {
                    viewPatternAdapter.applyPattern(pattern);
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {
            }
        }));
    }

    /**
     * Enables or disables rows in the view-pattern popup and swaps the group selector icon.
     * viewPatternAdapter must already exist, which is why createViewPatternPopup runs before
     * createGroupPopup.
     */
    private void setScheduleMode(boolean enabled) {
        scheduleMode = enabled;
        viewPatternAdapter.setPatternsEnabled(enabled);
        int serverIcon = enabled ?
                R.drawable.ic_calendar_default :
                R.drawable.ic_computer_default;
        binding.serversGroupSelector.setImageResource(serverIcon);
    }

    /**
     * Builds the group filter popup at half the display width, with its list capped at half the
     * display height. It also recreates groupItemsAll, which groupServers fills and
     * updateGroupFilter shows.
     */
    private void createGroupPopup() {
        groupItemsAll = new ArrayList<>();
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth() / 2;
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight() / 2;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.group_select_layout, null, false);
        groupPopup = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        groupPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_window));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            groupPopup.setElevation(40);
        }

        scheduleFilterLayout = view.findViewById(R.id.schedule_filter_layout);
        scheduleFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking the schedule row checks its radio, clears the adapter's selection with
                // applyFilter(null, true) and switches to SCHEDULE.
                RadioButton scheduleRb = (RadioButton) v.findViewById(R.id.group_filter_schedule_rb);
                scheduleRb.setChecked(true);
                setScheduleMode(true);
                groupFilterAdapter.applyFilter(null, true);
                applyGroupFilter(ServerItem.GroupType.SCHEDULE, null);
            }
        });
        // The schedule row is shown only while getAutoConnect is on; updateScheduleVisibility
        // keeps it in step afterwards.
        int visibility = viewFilter.getAutoConnect() ? View.VISIBLE : View.GONE;
        scheduleFilterLayout.setVisibility(visibility);

        groupFilterAdapter = new GroupFilterAdapter(getContext());
        GroupFilterRecyclerView groupSelectorRV = view.findViewById(R.id.group_selector_recycler_view);
        groupSelectorRV.setMaxHeight(height);
        groupSelectorRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        groupSelectorRV.setAdapter(groupFilterAdapter);
        groupFilterAdapter.setFilterListener(new GroupFilterAdapter.FilterListener() {
            @Override
            public void onFilterSelected(ServerItem item) {
                // Choosing a normal group unchecks the schedule radio and leaves schedule mode
                // before the filter is applied.
                RadioButton scheduleRb = (RadioButton) view.findViewById(R.id.group_filter_schedule_rb);
                scheduleRb.setChecked(false);
                setScheduleMode(false);

                // The Integer tag becomes a decimal string, so 12 becomes "12"; a null tag stays
                // null.
                String tagId = item.getTagId() != null ? Integer.toString(item.getTagId().intValue()) : null;
                applyGroupFilter(item.getType(), tagId);
            }
        });
    }

    /**
     * Only the head of the list is shown; a null or empty list leaves the banner as it is.
     */
    @Override
    public void onChanged(List<FulongNotificationJson> notifications) {
        if (notifications != null && notifications.size() > 0) {
            showNotification(notifications.get(0));
        }
    }

    private void showNotification(final FulongNotificationJson notification) {
        // The banner needs capability bit 15. Without it, notifications are ignored and stay in
        // the view model.
        if (!PortalNotifications.hasCapabilityBit15()) {
            return;
        }
        if (notification == null) {
            return;
        }
        // Ids are compared as decimal strings, the form stored in the never-remind set.
        String notificationId = Integer.toString(notification.getId().intValue());
        // Already dismissed for good by the user
        if (preferences.getNeverRemindSmcNotificationSet().contains(notificationId)) {
            notificationViewModel.removeNotification(notification);
            return;
        }
        pendingNotificationId = notificationId;
        binding.notificationLayout.setVisibility(View.VISIBLE);
        binding.notificationText.setText(notification.getText());
        if (notification.getLink() != null) {
            binding.notificationLink.setText(notification.getLink());
            binding.notificationLink.setPaintFlags(binding.notificationLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        // Posted so the line count is read after layout; before layout, getLineCount returns 0 and
        // the text would never count as truncated.
        binding.notificationText.post(new Runnable() {
            @Override
            public void run() {
                boolean truncated = binding.notificationText.getLineCount() > TextViewCompat.getMaxLines(binding.notificationText);
                updateNotificationButtons(truncated);
            }
        });
        binding.notificationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap grows maxLines to 500 over 100 ms. When the animation ends, the truncation
                // check runs again; with the full text shown, it reveals the action buttons.
                ObjectAnimator animator = ObjectAnimator.ofInt(binding.notificationText, "maxLines", 500);
                animator.setDuration(100L).start();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        boolean truncated = binding.notificationText.getLineCount() > TextViewCompat.getMaxLines(binding.notificationText);
                        updateNotificationButtons(truncated);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });
            }
        });
        binding.notificationNeverShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new set is built from the stored one and written back, so the returned
                // collection is not modified in place.
                HashSet<String> readIds = new HashSet<>(preferences.getNeverRemindSmcNotificationSet());
                readIds.add(pendingNotificationId);
                preferences.setNeverRemindSmcNotificationSet(readIds);
                binding.notificationLayout.setVisibility(View.GONE);
                notificationViewModel.removeNotification(notification);
            }
        });
        binding.notificationClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close hides the banner and drops the notification from the view model without
                // adding it to the never-remind set.
                binding.notificationLayout.setVisibility(View.GONE);
                notificationViewModel.removeNotification(notification);
            }
        });
        binding.notificationLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty link text means there is nothing to open.
                if (TextUtils.isEmpty(binding.notificationLink.getText())) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(binding.notificationLink.getText().toString()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    ServerListFragment.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // While the text is truncated only the expand hint is shown; the actions appear once it is fully visible
    private void updateNotificationButtons(boolean truncated) {
        binding.notificationMore.setVisibility(truncated ? View.VISIBLE : View.GONE);
        binding.notificationClose.setVisibility(truncated ? View.GONE : View.VISIBLE);
        binding.notificationLink.setVisibility(!truncated && !TextUtils.isEmpty(binding.notificationLink.getText())
                ? View.VISIBLE : View.GONE);
        binding.notificationNeverShow.setVisibility(truncated ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs after each finished probe: sorts every group, hands them to the filter popup and marks
     * the saved selection. The selection is a throwaway ServerItem that carries only the saved
     * type and tag, with an empty name and a count of 0.
     */
    private void updateGroupFilter() {
        Collections.sort(groupItemsAll, new ServerItem.ServerComparator());
        groupFilterAdapter.setGroups(groupItemsAll);
        ServerItem.GroupType groupType = viewFilter.getSortType();
        if (groupType == ServerItem.GroupType.SCHEDULE) {
            scheduleMode = true;
        }
        // This call and the radio lookup after it need viewPatternAdapter and
        // scheduleFilterLayout, so both popups must have been created.
        setScheduleMode(scheduleMode);
        ((RadioButton) scheduleFilterLayout.findViewById(R.id.group_filter_schedule_rb)).setChecked(scheduleMode);
        ServerItem selected = new ServerItem(groupType, false, "", viewFilter.getTagId(), 0);
        groupFilterAdapter.applyFilter(selected, scheduleMode);
    }

    /**
     * Creates the sort popup with this fragment as its listener, and wires the three toolbar
     * buttons to open their popups below themselves.
     */
    private void setupPopupButtons() {
        sortPopup = new SortPopupWindow2(getActivity(), preferences);
        sortPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_window));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sortPopup.setElevation(40);
        }
        sortPopup.setListener(this);

        binding.serversSortBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortPopup.showAsDropDown(binding.serversSortBy);
            }
        });

        binding.serversDisplayPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPatternPopup.showAsDropDown(binding.serversDisplayPattern);
            }
        });

        binding.serversGroupSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupPopup.showAsDropDown(binding.serversGroupSelector);
            }
        });
    }

    /**
     * Order matters: popups first, then the first adapter from the saved options, then click
     * wiring, and filterState last. applyGroupFilter and setShowOffline dereference filterState.
     */
    private void setupRecyclerViews(){
        createViewPatternPopup();
        createGroupPopup();
        setupPopupButtons();

        binding.remoteRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        switchAdapter(viewFilter.getHasAudio(), viewFilter.getMode(), viewFilter.getSortType());
        binding.remoteRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), binding.remoteRecyclerView,new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                log.trace("position:{}", position);
                // Records the server of the touched row; onItemClick acts on this value.
                selectedServer = (ServerListItem) v.getTag();

            }
            @Override
            public void onItemLongClick(View v, int position) {
                log.trace("view:{} position:{}", v, position);
            }
        }));

        // Every adapter reports row clicks to onItemClick and group taps to onGroupClick.
        computerAdapter.setClickListener(this);
        computerGroupAdapter.setClickListener(this);
        serverAdapter.setClickListener(this);
        serverGroupAdapter.setClickListener(this);
        scheduleAdapter.setClickListener(this);
        scheduleGroupAdapter.setClickListener(this);

        // Add a listener to the refresh button
        binding.serversRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a refresh is already showing, so repeated taps do not restart the
                // probe.
                if (!binding.swipeRefresh.isRefreshing()) {
                    refreshController.scheduleRefresh(0);
                }
            }
        });

        updateFilterState();
    }

    /**
     * Builds a fresh ItemFilter from viewFilter. ALL_PC marks it as excluded, DEFAULT_GROUP
     * filters on null, and GROUP filters on the tag as a string, or "" when no tag is saved. A
     * saved tag of 12 gives the filter value "12".
     */
    private void updateFilterState() {
        filterState = new ServerListItem.ItemFilter();
        filterState.setEnabled(true);
        filterState.setIncludeOffline(viewFilter.getHasClipboard());

        ServerItem.GroupType groupType = viewFilter.getSortType();
        if (ServerItem.GroupType.ALL_PC == groupType) {
            filterState.setExcluded(true);
        } else {
            filterState.setExcluded(false);
            if (ServerItem.GroupType.DEFAULT_GROUP == groupType) {
                filterState.setFilterValue(null, true);
            } else if (ServerItem.GroupType.GROUP == groupType) {
                String tagId = viewFilter.getTagId() == null ? "" :
                        String.valueOf(viewFilter.getTagId());
                filterState.setFilterValue(tagId, false);
            }
        }

        // Only the flat adapters use filterState; the computer adapters are set by group type and
        // tag instead.
        serverAdapter.setServerFilter(filterState);
        serverGroupAdapter.setServerFilter(filterState);

        // A saved SCHEDULE type leaves the computer adapters' group type unchanged.
        if (groupType != ServerItem.GroupType.SCHEDULE) {
            computerAdapter.setGroupType(groupType, viewFilter.getTagId());
            computerGroupAdapter.setGroupType(groupType, viewFilter.getTagId());
        }

    }

    /**
     * Changes the shared filterState, then refreshes all six adapters so both the flat and the
     * grouped lists apply it.
     */
    private void setShowOffline(boolean state){
        filterState.setIncludeOffline(state);
        serverAdapter.refresh();
        serverGroupAdapter.refresh();
        computerAdapter.refresh();
        computerGroupAdapter.refresh();
        scheduleAdapter.refresh();
        scheduleGroupAdapter.refresh();
    }

    /**
     * Rebinds rows without filtering again; used when only what a row displays changes.
     */
    private void refreshAllAdapters() {
        computerAdapter.notifyDataSetChanged();
        computerGroupAdapter.notifyDataSetChanged();
        scheduleAdapter.notifyDataSetChanged();
        scheduleGroupAdapter.notifyDataSetChanged();
        serverGroupAdapter.notifyDataSetChanged();
        serverAdapter.notifyDataSetChanged();
    }

    /**
     * Handles ServerProbe notifications. The two computer adapters are cleared on every
     * notification, before the message is checked; only "probe-finished" goes further.
     */
    @Override
    public void update(Observable o, Object msg){
        computerGroupAdapter.clearGroups(true);
        computerAdapter.clearGroups(true);

        if (msg instanceof String && (((String) msg).equals("probe-finished"))) {
            FulongTask task = discovery.getProbeCall();
            // A null task or status 2 rebuilds everything from the probe. Any other status goes to
            // handleDiscoveryResult, and apart from the two computer adapters cleared above, the
            // lists keep their contents.
            if (task == null || task.getStatus() == 2) {
                serviceLocked = false;
                // Every list is emptied first, because groupServers only appends.
                groupItemsFiltered.clear();
                groupItems.clear();
                groupItemsAll.clear();
                allServers.clear();
                scheduleGroupItems.clear();
                Collection<ServerItem> allGroup = discovery.getGroups();
                Collection<ServerListItem> updateResult = discovery.getServerItems();
                Collection<ServerItem> scheduleGroup = discovery.getScheduleGroups();
                groupServers(updateResult, allGroup, scheduleGroup);
                updateGroupFilter();

                // After this call, filteredServers is the very list object allServers refers to.
                setServers(allServers);
                setGroups(groupItems);

                Collections.sort(groupItems, new ServerItem.ServerComparator());
                computerAdapter.setGroups(groupItems);
                computerGroupAdapter.setGroups(groupItems);
                scheduleAdapter.setGroups(scheduleGroupItems);
                scheduleGroupAdapter.setGroups(scheduleGroupItems);

                serverAdapter.refresh();
                serverGroupAdapter.refresh();
                computerAdapter.refresh();
                computerGroupAdapter.refresh();
                scheduleAdapter.refresh();
                scheduleGroupAdapter.refresh();

                // A probe that finishes during a search reapplies the current query, so the
                // refreshed lists stay filtered.
                if (getActivity() != null && ((MainActivity) getActivity()).isSearchExpanded()) {
                    applyQueryFilter(getSearchQuery());
                }
                if( binding.swipeRefresh.isRefreshing() ){
                    binding.swipeRefresh.setRefreshing(false);
                }
            } else {
                refreshController.handleDiscoveryResult(task);
            }
        }
    }

    /**
     * Appends each server to allServers and puts it in the normal group whose tag equals its
     * session index, or in the untagged group when it has none. For each id in getSessionIds, it
     * also copies the server into the matching schedule group. Groups are registered only when
     * first seen inside the server loop, so with no servers every group list stays empty.
     */
    private void groupServers(Collection<ServerListItem> all,
                              Collection<ServerItem> allGroup,
                              Collection<ServerItem> scheduleGroup) {
        for(ServerListItem child : all){
            Integer groupId = child.getServer().getSessionIndex();
            Integer[] taskGroupIds = child.getServer().getSessionIds();

            allServers.add(child);
            for(ServerItem parent : allGroup){
                // Registering a group clears the children left from an earlier probe. ALL_PC is
                // registered only in groupItemsAll.
                if (!groupItemsAll.contains(parent)) {
                    groupItemsAll.add(parent);
                    if (parent.getType() != ServerItem.GroupType.ALL_PC) {
                        groupItems.add(parent);
                        groupItemsFiltered.add(parent);
                    }
                    parent.children.clear();
                }
                if (parent.getType() == ServerItem.GroupType.ALL_PC) {
                    continue;
                }
                // A session index of null or 0 puts the server under the group whose tag is null;
                // an index of 5 puts it under the group tagged 5. ALL_PC never receives children.
                if (parent.getTagId() == null && !hasGroupId(groupId)) {
                    parent.children.add(child);
                    child.setLabel(parent.getName());
                }
                if (hasGroupId(groupId) && groupId.equals(parent.getTagId())) {
                    parent.children.add(child);
                    child.setLabel(parent.getName());
                }
            }

            // Servers without schedule ids skip the schedule pass, so schedule groups are
            // registered only after a server carrying ids has been seen.
            if (taskGroupIds == null || taskGroupIds.length == 0) {
                continue;
            }
            Set<Integer> taskGroupIdsSet =
                    new HashSet<>(Arrays.asList(taskGroupIds));
            for(ServerItem parent : scheduleGroup){
                if (!scheduleGroupItems.contains(parent)) {
                    scheduleGroupItems.add(parent);
                    parent.children.clear();
                }
                if (taskGroupIdsSet.contains(parent.getTagId())) {
                    // The schedule group gets a new ServerListItem around the same server. It
                    // carries the label of the last normal group assigned above, so the item in
                    // the normal group keeps its own instance.
                    ServerListItem newChild = new ServerListItem(child.getServer());
                    newChild.setLabel(child.getLabel());
                    parent.children.add(newChild);
                }
            }
        }
    }

    /**
     * Both null and 0 mean the server belongs to no group.
     */
    private boolean hasGroupId(Integer groupId) {
        return groupId != null && groupId != 0;
    }

    /**
     * If schedule access is lost while SCHEDULE is selected, the filter falls back to ALL_PC so
     * the list does not stay on a hidden filter.
     */
    private void updateScheduleVisibility() {
        if (viewFilter.getAutoConnect()) {
            scheduleFilterLayout.setVisibility(View.VISIBLE);
        } else {
            scheduleFilterLayout.setVisibility(View.GONE);
            if (viewFilter.getSortType() == ServerItem.GroupType.SCHEDULE) {
                applyGroupFilter(ServerItem.GroupType.ALL_PC, null);
            }
        }
    }

    /**
     * When the tracker's schedule access differs from the saved getAutoConnect, stores the new
     * value and updates the schedule row.
     */
    private Observer prefsObserver = new Observer() {
        @Override
        public void update(Observable o, Object value) {
            log.trace("");

            // Notifications can arrive while the fragment is detached and there is no activity to
            // update.
            if (getActivity() == null) {
                return;
            }
            final boolean showSchedule = AnalyticsTracker.getInstance().hasAccessSchedule();
            if (showSchedule != viewFilter.getAutoConnect()) {
                viewFilter.setAutoConnect(showSchedule);
                updateScheduleVisibility();
            }
        }
    };

    /**
     * State machine deciding which of eight views is visible. onContentChanged, onEmpty and
     * onLoading forward to the current state's onEnter, onRetry and onAbort. onContentChanged
     * moves Initial and Content to LoadingState. onEmpty moves every state to ContentState.
     * onLoading moves every state except ListState to ListState.
     */
    private class ContentStateView {
        private View loadingView;
        private View listView;
        private View emptyView;
        private TextView noResultsView;
        private View placeholderView;
        private View noNetworkView;
        private View errorView;
        private View footerView;
        private ViewState currentState;

        public ContentStateView(View loadingView, View emptyView, View listView,
                                TextView noResultsView, View placeholderView,
                                View noNetworkView, View errorView, View footerView) {
            this.loadingView = loadingView;
            this.listView = listView;
            this.emptyView = emptyView;
            this.noResultsView = noResultsView;
            this.placeholderView = placeholderView;
            this.noNetworkView = noNetworkView;
            this.errorView = errorView;
            this.footerView = footerView;
            // InitialState renders nothing, so the views keep the visibility set in onCreateView
            // until the first transition.
            setState(new ContentStateView.InitialState());
        }

        /**
         * doRefresh calls this as each probe starts. From InitialState or ContentState it reaches
         * LoadingState, which shows the empty slot (refreshingHint).
         */
        public void onContentChanged() {
            currentState.onEnter(this);
        }

        /**
         * Reached from checkEmptyState when the displayed adapter has no items.
         */
        public void onEmpty() {
            currentState.onRetry(this);
        }

        /**
         * Reached from checkEmptyState when the displayed adapter has items; the list becomes
         * visible.
         */
        public void onLoading() {
            currentState.onAbort(this);
        }

        /**
         * The transition hooks default to doing nothing; each state must supply only onRender.
         */
        private abstract class ViewState {
            public void onEnter(ContentStateView stateView) {
            }

            public void onRetry(ContentStateView stateView) {
            }

            public void onAbort(ContentStateView stateView) {
            }

            public abstract void onRender(ContentStateView stateView);
        }

        private class InitialState extends ViewState {
            private InitialState() {
            }

            public void onEnter(ContentStateView stateView) {
                stateView.setState(new ContentStateView.LoadingState());
            }

            public void onRetry(ContentStateView stateView) {
                stateView.setState(new ContentStateView.ContentState());
            }

            public void onAbort(ContentStateView stateView) {
                stateView.setState(new ContentStateView.ListState());
            }

            public void onRender(ContentStateView stateView) {
            }
        }

        private class LoadingState extends ViewState {
            private LoadingState() {
            }

            /**
             * Already loading, so another probe start changes nothing.
             */
            public void onEnter(ContentStateView stateView) {
            }

            public void onRetry(ContentStateView stateView) {
                stateView.setState(new ContentStateView.ContentState());
            }

            public void onAbort(ContentStateView stateView) {
                stateView.setState(new ContentStateView.ListState());
            }

            public void onRender(ContentStateView stateView) {
                stateView.showEmpty();
            }
        }

        private class ContentState extends ViewState {
            private ContentState() {
            }

            public void onEnter(ContentStateView stateView) {
                stateView.setState(new ContentStateView.LoadingState());
            }

            public void onRetry(ContentStateView stateView) {
                stateView.setState(new ContentStateView.ContentState());
            }

            public void onAbort(ContentStateView stateView) {
                stateView.setState(new ContentStateView.ListState());
            }

            public void onRender(ContentStateView stateView) {
                // Checks in priority order: no network, service lock, no anywhere access, no
                // servers yet, active search, schedule adapter shown, otherwise the list. For
                // example, with network, no lock, access on, servers loaded and search expanded,
                // the no-results text appears.
                if (!networkAvailable) {
                    stateView.showNoNetwork();
                } else if (serviceLocked) {
                    stateView.showError();
                } else if (!AnalyticsTracker.getInstance().isAnywhereAccessEnabled()) {
                    stateView.showPlaceholder();
                } else if (getServers() == null || getServers().size() == 0) {
                    stateView.showLoading();
                } else if (getActivity() != null && ((MainActivity) getActivity()).isSearchExpanded()) {
                    stateView.showNoResults();
                } else if (currentAdapter == scheduleAdapter || currentAdapter == scheduleGroupAdapter) {
                    stateView.showFooter();
                } else {
                    stateView.showList();
                }
            }
        }

        /**
         * Only onEmpty leaves this state; new probes and further non-empty reports keep the list
         * shown.
         */
        private class ListState extends ViewState {
            private ListState() {
            }

            public void onRetry(ContentStateView stateView) {
                stateView.setState(new ContentStateView.ContentState());
            }

            public void onRender(ContentStateView stateView) {
                stateView.showList();
            }
        }

        /**
         * Each show method makes one view, or the list plus footer, visible and hides the rest, so
         * the screen reflects a single state.
         */
        public void showNoNetwork() {
            this.noNetworkView.setVisibility(View.VISIBLE);
            this.loadingView.setVisibility(View.GONE);
            this.noResultsView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.listView.setVisibility(View.GONE);
            this.placeholderView.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.footerView.setVisibility(View.GONE);
        }

        public void showPlaceholder() {
            this.noNetworkView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
            this.noResultsView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.listView.setVisibility(View.GONE);
            this.placeholderView.setVisibility(View.VISIBLE);
            this.errorView.setVisibility(View.GONE);
            this.footerView.setVisibility(View.GONE);
        }

        public void showError() {
            this.noNetworkView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
            this.noResultsView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.listView.setVisibility(View.GONE);
            this.placeholderView.setVisibility(View.GONE);
            this.errorView.setVisibility(View.VISIBLE);
            this.footerView.setVisibility(View.GONE);
        }

        public void showNoResults() {
            this.noNetworkView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
            this.noResultsView.setVisibility(View.VISIBLE);
            // Fills the search_no_results format with the current query.
            this.noResultsView.setText(String.format(this.noResultsView.getResources().getString(R.string.search_no_results), getSearchQuery()));
            this.emptyView.setVisibility(View.GONE);
            this.listView.setVisibility(View.GONE);
            this.placeholderView.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.footerView.setVisibility(View.GONE);
        }

        public void showLoading() {
            this.noNetworkView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.VISIBLE);
            this.noResultsView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.listView.setVisibility(View.GONE);
            this.placeholderView.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.footerView.setVisibility(View.GONE);
        }

        /**
         * Shows the list together with the footer slot (scheduleEmptyView); ContentState uses this
         * while a schedule adapter is displayed.
         */
        public void showFooter() {
            this.noNetworkView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
            this.noResultsView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
            this.placeholderView.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.footerView.setVisibility(View.VISIBLE);
        }

        public void showList() {
            this.noNetworkView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
            this.noResultsView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
            this.placeholderView.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.footerView.setVisibility(View.GONE);
        }

        public void showEmpty() {
            this.noNetworkView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
            this.noResultsView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
            this.placeholderView.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.footerView.setVisibility(View.GONE);
        }

        /**
         * Rendering happens inside setState, so every transition updates the views at once.
         */
        public void setState(ViewState state) {
            log.trace(state.getClass().getSimpleName());
            this.currentState = state;
            state.onRender(this);
        }
    }

    /**
     * Action of the refresh broadcast that NetworkReceiver answers with an immediate probe.
     */
    private static final String REFRESH_SERVERLIST_BROADCAST = "COM_GALSARIO_REMOTE_REFRESH_SERVERLIST_BROADCAST";
    /**
     * Owns the single pending probe runnable on handler, together with the state view.
     * scheduleRefresh replaces any pending run and cancelRefresh removes it. doRefresh either
     * flushes for offline or starts a probe; it does not post itself again, so every probe needs a
     * new scheduleRefresh call.
     */
    public class RefreshController {
        /**
         * Used only when scheduleRefresh receives -1, which gives a delay of 60000 ms.
         */
        private int refreshIntervalMs = 60 * 1000;
        private boolean refreshScheduled = false;
        private ContentStateView stateView;
        private Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                doRefresh();
            }
        };

        private void setStateView(ContentStateView stateView) {
            this.stateView = stateView;
        }

        /**
         * Removing the pending callback first leaves at most one refresh queued. Calls with 10000
         * and then 0 leave only the immediate run pending.
         */
        private void scheduleRefresh(long delayMillis) {
            log.trace("+, delayTime:{}", delayMillis);

            refreshScheduled = true;
            if (delayMillis == -1) {
                delayMillis = this.refreshIntervalMs;
            }
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, delayMillis);

            log.trace("-");
        }

        private void cancelRefresh() {
            log.trace("+");
            refreshScheduled = false;
            handler.removeCallbacks(refreshRunnable);

            log.trace("-");
        }

        private void doRefresh() {

            // Nothing runs once sessionEnded has been set.
            if( sessionEnded ) return;

            // This offline flush clears discovery, the two computer adapters and
            // serverGroupAdapter, and stops the spinner; NetworkReceiver's offline branch clears
            // the other adapters as well.
            if( !NetworkUtils.isNetworkAvailable(getActivity()) ){
                networkAvailable = false;
                discovery.clearServers();
                computerAdapter.clearGroups(true);
                computerGroupAdapter.clearGroups(true);
                serverGroupAdapter.clearItems(true);

                cancelRefresh();
                binding.swipeRefresh.setRefreshing( false );
                return;
            }
            networkAvailable = true;
            // Moves the state view toward loading before the probe starts; the probe's result
            // comes back through update().
            stateView.onContentChanged();
            discovery.startProbe(appState.isLoginNeeded());
            // Probe start time, read by NetworkReceiver's 5000 ms check.
            networkReceiver.lastStoppedTime = new Date().getTime();
            if( !binding.swipeRefresh.isRefreshing() ){
                binding.swipeRefresh.setRefreshing( true );
            }
        }

        private void notifyStateView() {
            if (stateView != null) {
                stateView.onContentChanged();
            }
        }

        /**
         * Public so the adapter observer built in switchAdapter, which is given this controller,
         * can report changes. An empty displayed adapter leads to ContentState, a non-empty one to
         * ListState.
         */
        public void checkEmptyState() {
            boolean isEmpty = currentAdapter.getItemCount() == 0;
            log.trace("isEmpty:{}", isEmpty);
            if (isEmpty) {
                stateView.onEmpty();
            } else {
                stateView.onLoading();
            }
        }

        /**
         * Status 2 needs nothing. Other results are handled on handler, and only DiscoveryError
         * tasks are acted on; only for those is the spinner stopped.
         */
        private void handleDiscoveryResult(FulongTask task) {
            if (2 == task.getStatus()) {
                return;
            }

            log.trace("result:{}", task.getStatus());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if( task instanceof DiscoveryError ) {
                        switch(task.getStatus()){
                            // Statuses 8 and 9 outside STP show the first-time login error and set
                            // sessionEnded, which stops all later refreshes. An edition code that
                            // resolves to null only logs a warning.
                            case 8:
                            case 9:
                            {
                                FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode("ste");
                                if( edition == null ) {
                                    log.warn("Invalid flavor productline:{}", "");
                                    break;
                                }

                                if (!FlavorPolicy.Edition.STP.equals(edition)) {
                                    ((MainActivity) getActivity()).showFirstTimeLoginError(true);
                                    sessionEnded = Boolean.TRUE;
                                }

                                break;
                            }
                            case 7: {
                                // Status 7 turns on the service lock and empties every adapter and
                                // the flat list; the next probe that finishes with status 2 clears
                                // the lock.
                                serviceLocked = true;
                                computerAdapter.clearGroups(true);
                                computerGroupAdapter.clearGroups(true);
                                scheduleAdapter.clearGroups(true);
                                scheduleGroupAdapter.clearGroups(true);
                                serverAdapter.clearItems(true);
                                serverGroupAdapter.clearItems(true);
                                filteredServers.clear();
                                break;
                            }
                            // Status 3 shows the login timeout dialog with the error info's
                            // message, or "" when no info is attached.
                            case 3: {
                                String message = "";
                                DiscoveryErrorInfo discoveryErrorInfo = task.getErrorInfo();
                                if (discoveryErrorInfo != null) {
                                    message = discoveryErrorInfo.getMessage();
                                }
                                ((MainActivity) getActivity()).showLoginTimeoutDialog(message);
                                break;
                            }
                            // Status 6 shows the proxy dialog.
                            case 6:
                                ((MainActivity) getActivity()).showProxyDialog();
                                break;
                            default:
                                break;
                        }
                        if (binding.swipeRefresh.isRefreshing()) {
                            binding.swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            });
        }
    }
}
