/*
 * Wraps the greenDAO ServerBean DAO held by the application for inserting, updating, deleting and
 * querying stored server rows. List queries filter by account, and optionally by tag, and order by
 * SortKey. Lookups find a single row by account, session type, MacUid and optionally tag.
 */
package com.galsario.remote.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.dao.ServerBeanDao;
import com.galsario.remote.session.builder.Session;

import java.util.List;

public class ServerBeanRepository {

    private final ServerBeanDao dao;

    /**
     * The application context must be a RemoteApp, since the DAO is taken from it; any other type
     * fails the cast.
     */
    public ServerBeanRepository(Context context) {
        RemoteApp app = (RemoteApp) context.getApplicationContext();
        dao = app.getDao().getServerBeanDao();
    }

    public void insertServer(ServerBean serverBean) {
        dao.insert(serverBean);
    }

    public void updateServer(ServerBean serverBean) {
        dao.update(serverBean);
    }

    public void deleteServer(ServerBean serverBean) {
        dao.delete(serverBean);
    }

    /**
     * A null account becomes "", so it matches rows stored with an empty account, not all rows.
     * showOffline only picks the order: descending SortKey when true, ascending when false.
     */
    public List<ServerBean> queryServers(String account, boolean showOffline) {
        if (account == null) {
            account = "";
        }
        if (showOffline) {
            return dao.queryBuilder().where(ServerBeanDao.Properties.Account.eq(account)).orderDesc(ServerBeanDao.Properties.SortKey).list();
        }
        return dao.queryBuilder().where(ServerBeanDao.Properties.Account.eq(account)).orderAsc(ServerBeanDao.Properties.SortKey).list();
    }

    /**
     * Same as queryServers, with an extra equality test on Tag combined by AND.
     */
    public List<ServerBean> queryServersByAccount(String account, String tag, boolean showOffline) {
        if (account == null) {
            account = "";
        }
        if (showOffline) {
            return dao.queryBuilder()
                    .where(ServerBeanDao.Properties.Account.eq(account),
                            new org.greenrobot.greendao.query.WhereCondition[]{ServerBeanDao.Properties.Tag.eq(tag)})
                    .orderDesc(ServerBeanDao.Properties.SortKey)
                    .list();
        }
        return dao.queryBuilder()
                .where(ServerBeanDao.Properties.Account.eq(account),
                        new org.greenrobot.greendao.query.WhereCondition[]{ServerBeanDao.Properties.Tag.eq(tag)})
                .orderAsc(ServerBeanDao.Properties.SortKey)
                .list();
    }

    public ServerBean findServerByType(String account, Session.SESSION_TYPE sessionType, String resolutionkey) {
        ServerBean result;
        Gson gson = new Gson();
        // The SessionType column holds the enum in Gson's JSON form, the quoted constant name, so
        // the query compares against the same serialization.
        String json = gson.toJson(sessionType);
        // A DESKTOP lookup also accepts rows with no stored session type, so untyped rows count as
        // desktop. The where and whereOr parts are ANDed, giving account and MacUid and (type
        // matches or type is null).
        if (sessionType == Session.SESSION_TYPE.DESKTOP) {
            result = dao.queryBuilder()
                    .where(
                            ServerBeanDao.Properties.Account.eq(account),
                            new org.greenrobot.greendao.query.WhereCondition[]{ServerBeanDao.Properties.MacUid.eq(resolutionkey)})
                    .whereOr(
                            ServerBeanDao.Properties.SessionType.eq(json),
                            ServerBeanDao.Properties.SessionType.isNull(),
                            new org.greenrobot.greendao.query.WhereCondition[0])
                    .build().unique();
        } else {
            result = dao.queryBuilder()
                    .where(
                            ServerBeanDao.Properties.Account.eq(account),
                            new org.greenrobot.greendao.query.WhereCondition[]{
                                    ServerBeanDao.Properties.SessionType.eq(json),
                                    ServerBeanDao.Properties.MacUid.eq(resolutionkey)})
                    .build().unique();
        }
        // unique() gives null when nothing matches and expects at most one matching row.
        return result;
    }

    /**
     * Same as findServerByType, with an added Tag condition in both branches.
     */
    public ServerBean findServerByTypeAndTag(String account, Session.SESSION_TYPE sessionType, String tag, String resolutionKey) {
        ServerBean result;
        Gson gson = new Gson();
        String json = gson.toJson(sessionType);
        if (sessionType == Session.SESSION_TYPE.DESKTOP) {
            result = dao.queryBuilder()
                    .where(
                            ServerBeanDao.Properties.Account.eq(account),
                            new org.greenrobot.greendao.query.WhereCondition[]{
                                    ServerBeanDao.Properties.Tag.eq(tag),
                                    ServerBeanDao.Properties.MacUid.eq(resolutionKey)})
                    .whereOr(
                            ServerBeanDao.Properties.SessionType.eq(json),
                            ServerBeanDao.Properties.SessionType.isNull(),
                            new org.greenrobot.greendao.query.WhereCondition[0])
                    .build().unique();
        } else {
            result = dao.queryBuilder()
                    .where(
                            ServerBeanDao.Properties.Account.eq(account),
                            new org.greenrobot.greendao.query.WhereCondition[]{
                                    ServerBeanDao.Properties.SessionType.eq(json),
                                    ServerBeanDao.Properties.Tag.eq(tag),
                                    ServerBeanDao.Properties.MacUid.eq(resolutionKey)})
                    .build().unique();
        }
        return result;
    }
}
