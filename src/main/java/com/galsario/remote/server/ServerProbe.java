/*
 * Runs the server list request for the signed-in account and turns its answer into ServerListItem
 * entries keyed by server UUID, plus group and schedule lists built from the tags. startProbe
 * snapshots every item and sends the request. The request's callback converts the reply, and
 * applyServerList fills probedServers and posts message 2, which creates or updates items on the
 * handler's thread. The callback then posts message 0, which settles each item's chosen server,
 * drops items not updated since the probe began and notifies Observers with "probe-finished". A
 * single instance is shared through getInstance.
 */
package com.galsario.remote.server;

import android.content.Context;
import android.database.DataSetObservable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.task.DiscoveryError;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.json.FulongScheduleServerJson;
import com.galsario.fulong.json.FulongServersJson;
import com.galsario.remote.AccountItem;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.AppContext;
import com.galsario.remote.PortalNotifications;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.ServerAddressBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerRecord;
import com.galsario.remote.bean.TagTable;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.flavor.FlavorPolicy;
import com.galsario.remote.utils.ServerJsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerProbe extends Observable {
    private final static Logger logger = LoggerFactory.getLogger("ST-Probe");

    private final AppContext accountSettings;
    private final Context appContext;
    private AccountItem account;
    /**
     * Holds the shared instance; getInstance creates it and release drops it.
     */
    private static ServerProbe instance;
    /**
     * Set by startProbe and cleared when message 0 ends the round or in offline mode. While it is
     * true, a new startProbe is ignored and subscribe defers its callback.
     */
    private boolean probing = false;
    /**
     * Holds the task of the most recent request, exposed by getProbeCall.
     */
    private FulongTask probeCall;
    private final ServerDatabase serverStore = new ServerDatabase();

    // Notified when the server items change
    private final DataSetObservable serverObservable = new DataSetObservable();

    // The observable for list view
    private final DataSetObservable listObservable = new DataSetObservable();

    // ServerListItem by server UUID
    private final HashMap<String, ServerListItem> itemsByUuid = new HashMap<String, ServerListItem>();

    // Servers received from the last probe, and servers loaded for the account
    private final List<ServerBean> probedServers = new ArrayList<ServerBean>();
    private final List<ServerBean> accountServers = new ArrayList<ServerBean>();

    private ServerItem defaultGroup;
    private ServerItem allServersGroup;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds the instance, and all onMessage work runs there.
     */
    private Handler handler = new ProbeHandler(this);

    // pre-defined group ids
    private final String allGroupId = "-100";
    private final String defaultGroupId = "-99";
    private final String removedGroupId = "-98";
    /**
     * Maps group ids to groups: the two predefined ones sit under their fixed ids, and server tag
     * groups under their tag id as text.
     */
    private Map<String, ServerItem> groupsById = new HashMap<String, ServerItem>();
    private List<ServerItem> scheduleGroups = new ArrayList<ServerItem>();

    /**
     * Carries the pending bits of one probe and the elapsedRealtime at which it began.
     */
    class ProbeRequest {
        private int flags;
        private long timestamp;

        /**
         * flags starts at 0, so after this line it equals flag.
         */
        public ProbeRequest(int flag, long timestamp) {
            this.flags |= flag;
            this.timestamp = timestamp;
        }

        /**
         * Clears the given bits and returns those left; zero means the probe is complete. Example:
         * a request created with 0 gives clearFlags(2) = 0 & ~2 = 0.
         */
        public int clearFlags(int flag) {
            flags = flags & ~flag;
            return flags;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            return "<mFlag:" + Integer.toHexString(flags) + " mTimestamp:" + timestamp + ">";
        }
    }

    /**
     * Lazily builds the single instance; the first context must be a RemoteApp, because the
     * constructor casts it.
     */
    public static synchronized ServerProbe getInstance(Context context) {
        if (instance == null)
            instance = new ServerProbe(context);

        return instance;
    }

    /**
     * Only drops the static reference; the next getInstance builds a fresh instance that reads
     * config and account from the context it is given.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance = null;
        }
    }

    private ServerProbe(Context context) {
        appContext = context;
        accountSettings = ((RemoteApp) context).getAppConfig();
        this.account = ((RemoteApp) context).getAccountInfo();
        initGroups();
    }

    public FulongTask getProbeCall() {
        return probeCall;
    }

    /**
     * Handles the three message kinds posted to handler: 0 ends a probe, 1 merges one reported
     * server, and 2 applies the whole probed list.
     */
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 0:
                ProbeRequest request = (ProbeRequest) msg.obj;
                // msg.arg1 holds the bits to clear; the request callback sends 2.
                int count = request.clearFlags(msg.arg1);

                if (count == 0) {
                    synchronized (itemsByUuid) {
                        Iterator<ServerListItem> iter = itemsByUuid.values().iterator();
                        while (iter.hasNext()) {
                            ServerListItem entry = iter.next();
                            // Settles each item's chosen server from this round's candidates
                            // before the staleness check. Example: a probe started at 5000 removes
                            // an item last updated at 4200, since no candidate for it arrived in
                            // this round.
                            entry.applyAllServers();
                            // Remove the entries not updated since the request was sent
                            if (entry.getLastUpdateTime() < request.getTimestamp()) {
                                iter.remove();
                            }
                        }
                    }

                    serverObservable.notifyChanged();

                    // probing is cleared before notifyObservers, so an observer that subscribes
                    // from its callback gets "probe-finished" at once.
                    probing = false;
                    setChanged();
                    notifyObservers("probe-finished");
                }
                break;
            case 1:
                ServerBean resultServer = (ServerBean) msg.obj;
                // copy fields from the matching probed server
                for (ServerBean server : probedServers) {
                    if (resultServer.isSameUid(server)) {
                        resultServer.setPublicIp(server.getPublicIp());
                        resultServer.setSharedSpid(server.getSharedSpid());
                        resultServer.setSharedToken(server.getSharedToken());
                        resultServer.setMacProbeKey(server.getMacProbeKey());
                        resultServer.setServerPack(server.getServerPack());
                        resultServer.setOsDomains(server.getOsDomains());
                        // The relay key is copied only when IP, port and address also match. The
                        // local relay flag is copied only when the kind matches as well, and is
                        // dropped if the result's work type is not 2.
                        if (resultServer.isSameIp(server) && resultServer.isSamePort(server) && resultServer.isSameAddr(server)) {
                            resultServer.setMacRelayKey(server.getMacRelayKey());
                            if (resultServer.isSameKind(server)) {
                                resultServer.setLocalRelay(server.isLocalRelay());
                                if (server.isLocalRelay() &&
                                        (resultServer.getMacWorkType() != 2)) {
                                    logger.warn("invalid combination, local relay worktype mismatch");
                                    resultServer.setLocalRelay(false);
                                }
                            }
                        }
                    }
                }
                // Notifies server observers for this single change.
                putServer(resultServer, true);
                break;

            case 2:
                // Each bean goes in without its own notification; both observables are told once
                // after the loop.
                for (ServerBean entry : probedServers)
                    putServer(entry, false);

                serverObservable.notifyChanged();
                listObservable.notifyChanged();
                break;
        }
    }

    /**
     * Adds dao as a candidate of the item with the same UID, or creates a new item with dao as its
     * first candidate.
     */
    private void putServer(ServerBean dao, boolean notify) {

        ServerListItem entry = findItem(dao);
        if (entry != null)
            entry.updateServer(dao);
        else {
            ServerListItem newEntry = new ServerListItem(dao);

            synchronized (itemsByUuid) {
                itemsByUuid.put(dao.getMacUid(), newEntry);
            }
        }

        if (notify) {
            serverObservable.notifyChanged();
        }
    }

    /**
     * When a probe is running, the new observer hears "probe-finished" only when message 0 ends
     * the round.
     */
    public synchronized void subscribe(Observer observer) {
        addObserver(observer);

        // Not probing: report the current state right away
        if (!probing) {
            observer.update(this, "probe-finished");
        }
    }

    private Context getAppContext() {
        return appContext;
    }

    /**
     * Rebuilds accountServers from the addresses stored for the account email. An empty email logs
     * and leaves the list unchanged; a null result from the store leaves it empty.
     */
    public void loadAccountServers() {
        String e = account.email;
        if (TextUtils.isEmpty(e)) {
            logger.error("account should not NULL");
            return;
        }
        serverStore.open(getAppContext(), e);
        List<ServerAddressBean> beans = serverStore.listAddedIps();
        serverStore.close();

        accountServers.clear();
        if (beans != null)
            for (ServerAddressBean bean : beans)
                accountServers.add(bean.toServerBean());
    }

    /**
     * Returns the map's live values view, not a copy, so later changes to the items show through
     * it.
     */
    public Collection<ServerListItem> getServerItems() {
        return itemsByUuid.values();
    }

    public Collection<ServerItem> getGroups() {
        return groupsById.values();
    }

    public List<ServerItem> getScheduleGroups() {
        return scheduleGroups;
    }

    // put the predefined groups into the map, reset their counts and drop the server-defined groups
    private void initGroups() {
        if (groupsById == null)
            return;

        if (allServersGroup == null)
            allServersGroup = new ServerItem(ServerItem.GroupType.ALL_PC, false,
                    appContext.getResources().getString(R.string.tag_list_all), null, 0);
        if (defaultGroup == null)
            defaultGroup = new ServerItem(ServerItem.GroupType.DEFAULT_GROUP, false,
                    appContext.getResources().getString(R.string.tag_list_default), null, 0);

        // Schedule groups are rebuilt from scratch by applyServerList, so they are emptied here as
        // well.
        this.scheduleGroups.clear();
        synchronized (groupsById) { // sync tag list access
            allServersGroup.setCount(0);
            defaultGroup.setCount(0);
            groupsById.put(allGroupId, allServersGroup);
            groupsById.put(defaultGroupId, defaultGroup);
            // The removed group id is never put back, so that group disappears on every reset.
            groupsById.remove(removedGroupId);
            Iterator<ServerItem> iter = groupsById.values().iterator();
            while (iter.hasNext()) {
                if (iter.next().getType() == ServerItem.GroupType.GROUP)
                    iter.remove();
            }
        }
    }

    /**
     * Takes a converted reply. A null or empty list returns before anything changes, so no message
     * 2 is posted, and the following message 0 removes the items not updated since the probe
     * began. Groups and schedules are rebuilt only when tagTable is not null.
     */
    private void applyServerList(List<ServerBean> mergedList,
                                 TagTable tagTable,
                                 List<FulongScheduleServerJson> scheduleList
    ) {

        int size = 0;
        if (mergedList != null) {
            size = mergedList.size();
        } else {
            return;
        }
        if (size == 0)
            return;

        if (tagTable != null) {
            // tag
            this.initGroups();
            // update all/default group count
            ServerItem itemGroup = (ServerItem) groupsById.get(allGroupId);
            if (itemGroup != null) {
                itemGroup.setCount(tagTable.getAllCount());
            }
            itemGroup = (ServerItem) groupsById.get(defaultGroupId);
            if (itemGroup != null) {
                itemGroup.setCount(tagTable.getDefaultCount());
            }
            List<ServerRecord> serverRecords = tagTable.getRecords();
            // re-construct group list
            if (serverRecords != null && serverRecords.size() > 0) {
                for (ServerRecord record : serverRecords) {
                    // Records that share a tag id overwrite each other in groupsById, and the last
                    // one stays.
                    String gid = Integer.toString(record.getTagId());
                    ServerItem gi = new ServerItem(ServerItem.GroupType.GROUP, false, record);

                    groupsById.put(gid, gi);
                }
            }
            // schedule
            if (scheduleList != null && scheduleList.size() > 0) {
                for (FulongScheduleServerJson json : scheduleList) {
                    ServerItem scheduleGrpItem = new ServerItem(ServerItem.GroupType.SCHEDULE, false, json);
                    this.scheduleGroups.add(scheduleGrpItem);
                }
            }
        }

        List<ServerBean> onlineList = new ArrayList<ServerBean>();
        for (ServerBean temp : mergedList) {

            if (TextUtils.isEmpty(temp.getMacUid())) {
                logger.warn("onGetRegistedList skip empty UUID server name:{}", temp.getMacName());
                continue;
            }

            // Only beans with a UID are kept, because items are keyed by UID.
            probedServers.add(temp);
            if (temp.isServerStatus())
                onlineList.add(temp);

            // The reported server status becomes the online flag that ServerListItem uses when
            // choosing a server.
            temp.setMacOnline(temp.isServerStatus());
        }

        // Item updates are left to the handler thread. This message is posted before the callback
        // posts message 0 from the same thread, so the handler applies the list before ending the
        // probe.
        handler.obtainMessage(2).sendToTarget();
    }

    private ServerListItem findItem(ServerBean dao) {
        return itemsByUuid.get(dao.getMacUid());
    }


    /**
     * Does nothing while a probe is running. In offline mode it still snapshots every item but
     * sends nothing and posts no message 0, so observers get no "probe-finished" from this call.
     */
    public void startProbe(boolean offlineMode) {
        logger.trace("+, offlineMode:{}", offlineMode);

        if (probing) {
            logger.trace("- DO NOT NEED");
            return;
        }

        // take snapshot now
        synchronized (itemsByUuid) {
            Iterator<ServerListItem> iter = itemsByUuid.values().iterator();
            while (iter.hasNext()) {
                ServerListItem item = iter.next();
                item.takeSnapshot();
            }
        }

        synchronized (probedServers) {
            probedServers.clear();
        }
        probing = true;
        // Flags start at 0, so the first message 0 completes this request; the timestamp is the
        // cutoff for dropping stale items.
        ProbeRequest request = new ProbeRequest(0, SystemClock.elapsedRealtime());

        if (!offlineMode)
            sendProbeRequest(request);
        else {
            // DO NOT RUN ANYTHING
            probing = false;
        }

        logger.trace("-");
    }


    /**
     * Writes each item's settings under the account email. resetBuilder runs before getServer, so
     * the written bean carries the values applySettings copies from the cleared session arguments;
     * resolution and touch mode are unaffected by the reset.
     */
    public void saveServers() {
        logger.debug("");

        synchronized (itemsByUuid) {
            String email = account.email;

            Iterator<ServerListItem> iter = itemsByUuid.values().iterator();
            while (iter.hasNext()) {
                ServerListItem item = iter.next();
                item.resetBuilder();

                ServerStorageImpl impl = new ServerStorageImpl(email);
                impl.writeServer(getAppContext(), item.getServer());
            }
        }
    }

    /**
     * Empties all items and resets the groups; server observers get notifyInvalidated rather than
     * notifyChanged.
     */
    public void clearServers() {
        logger.debug("");

        synchronized (itemsByUuid) {
            itemsByUuid.clear();
            this.initGroups();
        }
        serverObservable.notifyInvalidated();

        listObservable.notifyChanged();
    }

    /**
     * Builds the request task and sends it; its callback, finished or not, posts message 0 with
     * arg1 2 carrying this request.
     */
    private void sendProbeRequest(final ProbeRequest request) {
        logger.trace("");

        TrackingHub.CasTrackingManager.getInstance().trackServerList();

        String instance = "ste";
        FlavorPolicy.Edition edition = FlavorPolicy.Edition.fromCode(instance);
        // default display mode
        DiscoveryError.DisplayMode mode = edition.displayMode;
        if (PortalNotifications.hasCapabilityBit13()) {
            // compact mode while having the bit
            mode = DiscoveryError.DisplayMode.COMPACT;
        }

        probeCall = new DiscoveryError.Builder(accountSettings.getFulongContext())
                .setType(Integer.valueOf(3))
                .setEnabled(true)
                .setDisplayMode(mode)
                .build();
        probeCall.setReadTimeout(30000);
        probeCall.setWriteTimeout(30000);
        probeCall.setRequestListener(new FulongTask.FulongRequestListener() {

            @Override
            public void onResult(FulongTask task, int requestId, boolean isFinished) {
                logger.trace("isFinished:{}. resultCode:{}", isFinished, requestId);
                CommandQueue logQueue = CommandQueue.getInstance();
                if (isFinished) {
                    // Only result code 2 carries a server list. Any other finished result still
                    // records status and error and then ends the probe.
                    if (2 == requestId) {
                        FulongServersJson serversJson = ((DiscoveryError) task).getResult();

                        List<ServerBean> macList = ServerJsonUtils.toServerBeans(serversJson.getServers(), 4);
                        List<ServerBean> shingMacList = ServerJsonUtils.toServerBeans(serversJson.getSharedServers(), 3);

                        // convert the server lists and tags to a TagTable
                        TagTable tags = ServerJsonUtils.toTagTable(serversJson.getServers(), serversJson.getSharedServers(), serversJson.getTags());

                        List<FulongScheduleServerJson> schedules = serversJson.getSchedules();

                        // Owned servers come before shared ones; either list may be null, and is
                        // then skipped.
                        List<ServerBean> mergedServers = new ArrayList<>();

                        if (macList != null) {
                            mergedServers.addAll(macList);
                        }
                        if (shingMacList != null) {
                            mergedServers.addAll(shingMacList);
                        }

                        applyServerList(mergedServers, tags, schedules);
                    }

                    DiscoveryErrorInfo mErr = task.getErrorInfo();

                    // A missing error info is recorded as an empty message.
                    logQueue.setError((mErr == null) ? "" : mErr.getMessage());
                    logQueue.setStatus(task.getStatus());
                }

                // Posted on every callback; the first one handled ends the probe, since the
                // request flags are then 0.
                handler.obtainMessage(0, 2, 0, request).sendToTarget();
            }
        });
        probeCall.execute();
    }

    /**
     * Holds the probe through a WeakReference, so pending messages do not keep it reachable; once
     * it has been collected, messages are ignored.
     */
    private static class ProbeHandler extends Handler {
        private final WeakReference<ServerProbe> probeService;

        public ProbeHandler(ServerProbe service) {
            probeService = new WeakReference<ServerProbe>(service);
        }

        @Override
        public void handleMessage(Message message) {
            ServerProbe service = probeService.get();
            if (service != null)
                service.onMessage(message);
        }
    }


}
