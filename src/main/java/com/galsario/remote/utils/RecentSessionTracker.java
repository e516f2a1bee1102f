/*
 * Keeps the recent-servers table and the live session ids in step with sessions starting and
 * ending. recordSessionStart and recordSessionEnd each register or drop the session id in a
 * per-type map and stamp the session's ServerBean. They then find the matching stored row through
 * the repository, copy fields across, and broadcast RECENT_SERVER_LIST_CHANGE locally so
 * in-process listeners reload. getSessionId and hasSessionId read the same maps.
 */
package com.galsario.remote.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.flavor.FlavorPolicy;
import com.galsario.remote.session.builder.Session;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecentSessionTracker {

    // Singleton instance
    private static RecentSessionTracker instance;

    // Logger instance
    private final Logger logger = LoggerFactory.getLogger("ST-Remote");

    // Concurrent HashMaps to store session IDs
    private ConcurrentHashMap<String, Long> desktopSessionIds = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by session UUID. putSessionId fills them only for DESKTOP and
     * FILE_TRANSFER sessions; other types are not stored.
     */
    private ConcurrentHashMap<String, Long> fileTransferSessionIds = new ConcurrentHashMap<>();

    private Context context;
    private ActivityHelper serverBeanHelper;

    // Private constructor to enforce singleton pattern
    private RecentSessionTracker(Context context) {
        this.context = context;
        this.serverBeanHelper = new ActivityHelper(context);
    }

    // Static method to get the singleton instance (thread-safe)
    public static synchronized RecentSessionTracker getInstance(Context context) {
        // Later calls return the existing instance and ignore their context, so the stored context
        // is the one from the first call.
        if (instance == null) {
            instance = new RecentSessionTracker(context);
        }
        return instance;
    }

    public void recordSessionStart(String key, Session session) {
        final long time = System.currentTimeMillis();
        final ServerBean server = session.serverBean;
        final String uuid = session.sessionUuid;
        final Session.SESSION_TYPE type = session.sessionType;

        // record the session id
        putSessionId(uuid, session.sessionId, type);

        // The session's bean is stamped first so that the copy below carries the new timestamp
        // into the stored row, or the bean is inserted with these values.
        server.setSessionKey(key);
        server.setTimestamp(time);
        server.setSessionType(type);

        // In the STE edition, rows are also matched on the server address tag from AppUtils, and a
        // new row records that tag as its relay host. With no tag nothing is stored, but the
        // broadcast still goes out.
        if ((FlavorPolicy.Edition.fromCode("ste") == FlavorPolicy.Edition.STE)) {
            String tag = AppUtils.getServerAddress(context);
            if (tag != null) {
                ServerBean findServer = serverBeanHelper.getRepository().findServerByTypeAndTag(key, type, tag, server.getMacUid());
                if (findServer != null) {
                    copyServerBean(findServer, server);
                    findServer.setSessionFlag(true);

                    serverBeanHelper.getRepository().updateServer(findServer);
                } else {
                    server.setRelayHost(tag);
                    server.setSessionFlag(true);
                    // Clearing the id lets the insert create a new row rather than target an
                    // existing id.
                    server.setServerId(null);
                    serverBeanHelper.getRepository().insertServer(server);
                }
            } else {
                logger.error("ServerBeanTag NullPointerException");
            }
        } else {
            ServerBean findServer = serverBeanHelper.getRepository().findServerByType(key, type, server.getMacUid());

            if (findServer != null) {
                copyServerBean(findServer, server);
                findServer.setSessionFlag(true);

                serverBeanHelper.getRepository().updateServer(findServer);
            } else {
                server.setSessionFlag(true);
                server.setServerId(null);
                serverBeanHelper.getRepository().insertServer(server);
            }

        }

        Intent intent = new Intent("RECENT_SERVER_LIST_CHANGE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Mirrors recordSessionStart but clears the session flag, and only updates an existing row;
     * with no match nothing is inserted. The timestamp is not refreshed here, so the copy writes
     * back whatever timestamp the session's bean already holds.
     */
    public void recordSessionEnd(String accountKey, Session session) {
        final String uuid = session.sessionUuid;
        final Session.SESSION_TYPE type = session.sessionType;

        // remove the session id
        removeSessionId(uuid, type);

        final String key = accountKey;
        final ServerBean server = session.serverBean;

        server.setSessionKey(key);
        server.setSessionType(type);

        if ((FlavorPolicy.Edition.fromCode("ste") == FlavorPolicy.Edition.STE)) {
            String tag = AppUtils.getServerAddress(context);
            if (tag != null) {
                ServerBean findServer = serverBeanHelper.getRepository().findServerByTypeAndTag(key, type, tag, server.getMacUid());

                if (findServer != null) {
                    copyServerBean(findServer, server);
                    findServer.setSessionFlag(false);

                    serverBeanHelper.getRepository().updateServer(findServer);
                }
            } else {
                logger.error("ServerBeanTag NullPointerException");
            }
        } else {
            ServerBean findServer = serverBeanHelper.getRepository().findServerByType(key, type, server.getMacUid());
            if (findServer != null) {
                copyServerBean(findServer, server);
                findServer.setSessionFlag(false);

                serverBeanHelper.getRepository().updateServer(findServer);
            }

        }

        Intent intent = new Intent("RECENT_SERVER_LIST_CHANGE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Copies only connection and display fields from src. dst keeps its id, account, tag and
     * session flag, which is why callers update dst rather than insert src.
     */
    private void copyServerBean(ServerBean dst, ServerBean src){
        dst.setTimestamp(src.getTimestamp());

        dst.setMacName(src.getMacName());
        dst.setHostName(src.getHostName());
        dst.setMacHWAddr(src.getMacHWAddr());
        dst.setMacPort(src.getMacPort());
        dst.setResolutionKey(src.getResolutionKey());
        dst.setServerType(src.getServerType());
        dst.setSharedToken(src.getSharedToken());
    }

    public void putSessionId(String uuid, long sessionId, Session.SESSION_TYPE type) {
        logger.trace("Main new session id, uuid:{}, sessionId:{}", uuid, sessionId);
        if (type == Session.SESSION_TYPE.DESKTOP) {
            // putIfAbsent keeps the first id recorded for a UUID, so a second start with the same
            // UUID before its end does not replace it. A null uuid throws, since ConcurrentHashMap
            // rejects null keys.
            desktopSessionIds.putIfAbsent(uuid, sessionId);
        } else if (type == Session.SESSION_TYPE.FILE_TRANSFER) {
            fileTransferSessionIds.putIfAbsent(uuid, sessionId);
        }
    }

    public void removeSessionId(String uuid, Session.SESSION_TYPE type) {
        logger.trace("Main remove session id, uuid:{}", uuid);
        if (type == Session.SESSION_TYPE.DESKTOP) {
            desktopSessionIds.remove(uuid);
        } else if (type == Session.SESSION_TYPE.FILE_TRANSFER) {
            fileTransferSessionIds.remove(uuid);
        }

        logger.warn("No corresponding sessionId:{} in MainActivity removeUuidInSession", uuid);
    }

    /**
     * The bean's MacUid is the lookup key, so it must equal the sessionUuid used when the id was
     * recorded. Returns -1 when none is stored. Every type other than DESKTOP is looked up in the
     * file transfer map.
     */
    public long getSessionId(ServerBean serverBean) {
        String uuid = serverBean.getMacUid();
        Session.SESSION_TYPE type = serverBean.getSessionType();
        if (type == Session.SESSION_TYPE.DESKTOP) {
            return desktopSessionIds.get(uuid) != null ? desktopSessionIds.get(uuid) : -1;
        } else {
            return fileTransferSessionIds.get(uuid) != null ? fileTransferSessionIds.get(uuid) : -1;
        }
    }

    public boolean hasSessionId(ServerBean serverBean) {
        Session.SESSION_TYPE type = serverBean.getSessionType();
        String uuid = serverBean.getMacUid();

        if (type == Session.SESSION_TYPE.DESKTOP) {
            return desktopSessionIds.containsKey(uuid);
        } else {
            return fileTransferSessionIds.containsKey(uuid);
        }
    }
}
