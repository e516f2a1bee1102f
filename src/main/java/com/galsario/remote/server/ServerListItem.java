/*
 * Tracks every candidate ServerBean reported for one list entry and picks one of them as the
 * entry's chosen server. It also holds the entry's local settings (resolution, touch mode, session
 * arguments), which are written onto beans whenever they are read. Candidates go into
 * currentServers through updateServer, and each arrival is checked against the chosen server by
 * the state table in shouldUpdate. applyAllServers reruns that choice over the whole map.
 * takeSnapshot moves the candidates aside, so getServers keeps returning the previous round until
 * the first new candidate arrives. Changes to the candidate maps synchronize on currentServers,
 * and changes to the chosen server synchronize on the item itself.
 */
package com.galsario.remote.server;

import android.os.SystemClock;
import android.text.TextUtils;

import com.galsario.fulong.json.FulongServerDetailJson;
import com.galsario.remote.bean.Resolutions;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.session.builder.SessionArgs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contain a server bean and a ui states of server list item
 *
 */
public class ServerListItem implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger("ST-ServerListItem");
    // Whether an entry in state [current] may be replaced by one in state [new],
    // both indexed by computeStateIndex()
    private static final boolean[][] update4Table = new boolean[][]{
            {false, false, false, false},
            {true, false, true, false},
            {true, false, true, false},
            {true, true, true, false}};
    /**
     * Holds the candidates of the current probe round by buildKey; a candidate whose key is
     * already present replaces the earlier one.
     */
    private Map<String, ServerBean> currentServers = new HashMap<>();
    /**
     * Holds the candidates of the previous round; takeSnapshot fills it, and getServers reads it
     * only while useSnapshot is true.
     */
    private Map<String, ServerBean> snapshotServers = new HashMap<>();
    /**
     * Starts true, but the constructor's updateServer call sets it to false; takeSnapshot sets it
     * again until the next updateServer.
     */
    private boolean useSnapshot = true;
    /**
     * The chosen candidate, replaced only through setServer; getServer hands it out with the local
     * settings applied onto it.
     */
    private ServerBean server;
    private boolean enabled = false;
    private boolean selected = false;
    private String label;
    private Resolutions.Resolution resolution;
    private SessionEventHandler.TouchMode touchMode;
    /**
     * Marked transient, so it is left out when the item is serialized.
     */
    private transient FulongServerDetailJson serverDetail;
    /**
     * Holds the security code, OS account, password and domain entered for this server;
     * applySettings copies them onto beans.
     */
    private final SessionArgs sessionArgs = new SessionArgs();
    /**
     * Holds elapsedRealtime of the last updateServer call; ServerProbe removes items whose value
     * predates the start of a probe.
     */
    private long lastUpdateTime;
    private boolean reachable;

    /**
     * Sets the default resolution and the undefined touch mode before calling updateServer.
     * this.server is still null at that point, so shouldUpdate accepts tempServer as the chosen
     * server.
     */
    public ServerListItem(ServerBean tempServer) {
        resolution = ServerBean.defaultResolution;
        touchMode = SessionEventHandler.TouchMode.UNDEFINED_MODE;

        // copy from tempServer
        updateServer(tempServer);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getSelected() {
        return selected;
    }

    public ServerListItem setSelected(boolean state) {
        selected = state;
        return this;
    }

    public ServerListItem setLabel(String label) {
        this.label = label;

        return this;
    }

    public String getLabel() {
        return label;
    }

    public ServerListItem setResolution(Resolutions.Resolution resolution) {
        if (this.resolution != resolution)
            this.resolution = resolution;

        return this;
    }

    public ServerListItem setTouchMode(SessionEventHandler.TouchMode touchMode) {
        if (this.touchMode != touchMode)
            this.touchMode = touchMode;

        return this;
    }

    public ServerListItem setSecurityCode(String securityCode) {
        sessionArgs.setSecurityCode(securityCode);

        return this;
    }

    public ServerListItem setOsDomain(String osDomain) {
        sessionArgs.setOsDomain(osDomain);

        return this;
    }

    public ServerListItem setOsAcct(String osAcct) {
        sessionArgs.setOsAccount(osAcct);

        return this;
    }

    public String getOsAcct() {
        return sessionArgs.getOsAccount();
    }

    /**
     * Stores the value as the OS password in sessionArgs, which applySettings later writes with
     * setMacOsPwd.
     */
    public ServerListItem setExtraInfo(String extraInfo) {
        sessionArgs.setOsPassword(extraInfo);

        return this;
    }

    /**
     * Clears the session arguments; getServer and getServers then copy whatever SessionArgs holds
     * onto the beans.
     */
    public void resetBuilder() {
        sessionArgs.clear();
    }

    public Resolutions.Resolution getResolution() {
        return this.resolution;
    }

    public SessionEventHandler.TouchMode getTouchMode() {
        return this.touchMode;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Starts a new round: the candidates become the snapshot and the live map empties, so
     * getServers keeps showing the old beans until updateServer stores a new one.
     */
    void takeSnapshot() {
        synchronized (currentServers) {
            snapshotServers = new HashMap<String, ServerBean>(currentServers);
            currentServers.clear();

            useSnapshot = true;
        }
    }

    public void updateServer(ServerBean candidate) {
        String key = buildKey(candidate);

        // If the stored candidate with this key was online, its replacement is marked online too,
        // so an offline report cannot clear that flag within a round.
        ServerBean entry = currentServers.get(key);
        if (entry != null) {
            if (entry.isMacOnline())
                candidate.setMacOnline(true);
        }
        synchronized (currentServers) {
            currentServers.put(key, candidate);
            useSnapshot = false;
        }

        // Recorded even when the candidate is not chosen, so the item counts as updated in this
        // probe round.
        lastUpdateTime = SystemClock.elapsedRealtime();

        synchronized (this) {
            // The comparison and the replacement both run under the item's lock, so the chosen
            // server cannot change between them.
            if (!shouldUpdate(this.server, candidate))
                return;

            try {
                setServer(candidate);
            } catch (RuntimeException e) {
                logger.error("updateServer exception:\n", e);
            }
        }
    }

    /**
     * Decides whether later should replace current. A null on either side always allows the
     * replacement; otherwise the table decides by state index, with one override for local relay
     * entries.
     */
    private static boolean shouldUpdate(ServerBean current, ServerBean later) {
        if (current == null || later == null)
            return true;

        int currentIndex = computeStateIndex(current);
        int newIndex = computeStateIndex(later);

        // Rows are the current state and columns the new one. Example: current has work type 2 and
        // is offline, giving index 2 + 1 = 3; later is online with another work type, giving index
        // 0; update4Table[3][0] is true, so later replaces current. An online entry of another
        // work type (index 0) is never replaced.
        boolean needUpdate = update4Table[currentIndex][newIndex];

        // Keep a local relay entry when both have work type 2 and the new one is not a local relay
        if (later.getMacWorkType() == 2
                && current.getMacWorkType() == 2
                && current.isLocalRelay()
                && !later.isLocalRelay()) {
            needUpdate = false;
        }

        return needUpdate;
    }

    /**
     * Makes server the chosen one. A null argument throws IllegalArgumentException, which
     * updateServer and the loop in applyAllServers catch and log.
     */
    private synchronized void setServer(ServerBean server) {
        if (server == null)
            throw new IllegalArgumentException("Argument ServerBean must be NonNull");

        // Keep the previous BEServerPack if the new bean has none
        ServerBean.BEServerPack pack = null;
        if (this.server != null)
            pack = this.server.getServerPack();

        if (this.server != server)
            this.server = server;

        if (this.server == null)
            throw new RuntimeException("Target ServerBean after setServer must never be null");

        this.server.setMacForceAuth(server.getMacForceAuth());

        if (pack != null && this.server.getServerPack() == null)
            this.server.setServerPack(pack);
    }

    /**
     * Recomputes the chosen server from the current candidates. The first bean copied from the map
     * is taken unconditionally, then every candidate is offered to shouldUpdate in turn. HashMap
     * order is unspecified, so the starting candidate is arbitrary. With an empty map the chosen
     * server is left unchanged.
     */
    public void applyAllServers() {
        ArrayList<ServerBean> beans;

        synchronized (currentServers) {
            beans = new ArrayList<>(currentServers.values());
        }

        if (beans.size() == 0)
            return;

        // Taken without shouldUpdate, so a choice made in an earlier round does not survive this
        // call.
        setServer(beans.get(0));

        for (ServerBean bean : beans) {
            synchronized (this) {
                if (!shouldUpdate(this.server, bean))
                    continue;

                try {
                    setServer(bean);
                } catch (RuntimeException e) {
                    logger.error("updateServer exception:\n", e);
                }
            }
        }
    }

    /**
     * Returns the chosen bean itself, not a copy, after writing the local settings onto it.
     */
    public synchronized ServerBean getServer() {
        return applySettings(server);
    }

    public ServerListItem setServerDetail(FulongServerDetailJson detail) {
        serverDetail = detail;

        return this;
    }

    public FulongServerDetailJson getServerDetail() {
        return serverDetail;
    }

    /* Use local definitions, overriding the bean's values */
    private ServerBean applySettings(ServerBean server) {
        // Resolution and touch mode are written only when set, while the five session fields are
        // copied whatever SessionArgs holds; the bean passed in is changed in place.
        if (server != null) {
            if (resolution != null)
                server.setResolution(resolution);
            if (touchMode != null)
                server.setTouchMode(touchMode);
            server.setSecurityCode(sessionArgs.getSecurityCode())
                    .setMacOsAcct(sessionArgs.getOsAccount())
                    .setMacOsPwd(sessionArgs.getOsPassword())
                    .setMacOsDomain(sessionArgs.getOsDomain())
                    .setMacPersonalCode(sessionArgs.getPersonalCode());
        }
        return server;
    }

    @Override
    public String toString() {
        // Reports the chosen server with the local settings, then the snapshot flag followed
        // directly by the snapshot size, the candidate count, and one line per current candidate.
        StringBuffer buf = new StringBuffer();

        if (server == null) {
            buf.append("null");
        } else {
            buf.append((server.isMacOnline() ? "online" : "offline"));
            buf.append(" TouchMode:" + getTouchMode().ordinal());
            buf.append(" Resolution:" + resolution);
            buf.append(" OsDomain:" + sessionArgs.getOsDomain());
            buf.append(" OsAcct:" + sessionArgs.getOsAccount());
            buf.append(server.toDisplayString());
        }

        buf.append(" clear:" + useSnapshot);
        buf.append("" + snapshotServers.size());
        buf.append(" size:" + currentServers.size());

        int i = 0;
        for (Map.Entry<String, ServerBean> entry : currentServers.entrySet()) {
            buf.append("\n");

            ServerBean bean = entry.getValue();
            buf.append(" item[" + i + "]:" + bean.toDisplayString());
            i++;
        }
        return buf.toString();
    }

    // Note: the local settings are applied onto the stored beans themselves
    public List<ServerBean> getServers() {
        ArrayList<ServerBean> beans;

        // Reads the snapshot between takeSnapshot and the first updateServer of a round, and the
        // live candidates otherwise. Either set is copied into a new list under the lock.
        synchronized (currentServers) {
            if (useSnapshot)
                beans = new ArrayList<>(snapshotServers.values());
            else
                beans = new ArrayList<>(currentServers.values());
        }

        for (ServerBean bean : beans) {
            applySettings(bean);
        }

        return beans;
    }

    /**
     * Returns false as soon as the chosen server is online; getServer also writes the local
     * settings onto it. Otherwise returns true when any current candidate has net device type 0,
     * and false when none has or the map is empty.
     */
    public boolean isAllOffline() {
        ServerBean bean = getServer();
        if (bean != null && bean.isMacOnline())
            return false;

        synchronized (currentServers) {
            Iterator<Map.Entry<String, ServerBean>> iter = currentServers.entrySet().iterator();
            while (iter.hasNext()) {
                if (iter.next().getValue().getMacNetDevType() == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private String buildKey(ServerBean dao) {
        String key = String.format(Locale.US,
                "",
                dao.getMacIP(), dao.getMacPort(), dao.getMacKind());
        return key;
    }

    /**
     * Packs two bits: 2 when the work type is 2, plus 1 when offline, giving 0 to 3. Example: work
     * type 2 and online gives 2 + 0 = 2.
     */
    public static int computeStateIndex(ServerBean bean) {

        return (bean.getMacWorkType() == 2 ? 1 << 1 : 0) + (bean.isMacOnline() ? 0 : 1);
    }

    /**
     * Filters ServerListItem objects by the item's chosen server, using its session index, its
     * online flag and the excluded switch.
     */
    public static class ItemFilter extends ServerFilter {
        private String filterValue = "";
        private boolean numericOnly = false;
        private boolean includeOffline = true;
        private boolean excluded = false;

        @Override
        protected boolean matches(Object object) {
            ServerListItem dao = (ServerListItem) object;
            return matchesItem(dao);
        }

        /**
         * numericOnly switches matchesItem from comparing the session index with value to only
         * checking that a nonzero session index exists.
         */
        public void setFilterValue(String value, boolean numericOnly) {
            filterValue = value;
            this.numericOnly = numericOnly;
        }

        public void setIncludeOffline(boolean value) {
            includeOffline = value;
        }

        public void setExcluded(boolean value) {
            excluded = value;
        }

        public boolean getExcluded() {
            return excluded;
        }

        /**
         * The checks run in order and the first that applies decides. No bean gives true. An
         * offline bean with includeOffline off gives true before excluded is looked at. Excluded
         * gives false. Then the session index test runs. Example: filterValue "3", numericOnly off
         * and session index 3 give false, since Integer.toString(3) equals "3".
         */
        protected boolean matchesItem(ServerListItem dao) {
            ServerBean bean = dao.getServer();
            if (bean == null)
                return true;
            // server off line case
            if (!includeOffline && !bean.isMacOnline()) {
                return true;
            }
            if (getExcluded()) {
                return false;
            }

            Integer value = bean.getSessionIndex();
            if (numericOnly) {
                // include any available session
                if (value == null || 0 == value) {
                    return false;
                }
            } else {
                if (value != null && !TextUtils.isEmpty(filterValue) && Integer.toString(value).equalsIgnoreCase(filterValue)) {
                    return false;
                }
            }

            return true;
        }
    }
}
