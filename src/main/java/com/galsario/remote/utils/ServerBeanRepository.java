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

    public ServerBeanRepository(Context context) {
        RemoteApp app = (RemoteApp) context.getApplicationContext();
        dao = app.getDao().getServerBeanDao();
    }

    public void insertServer(ServerBean serverBean) {
        dao.b(serverBean);
    }

    public void updateServer(ServerBean serverBean) {
        dao.c(serverBean);
    }

    public void deleteServer(ServerBean serverBean) {
        dao.e(serverBean);
    }

    public List<ServerBean> queryServers(String account, boolean showOffline) {
        if (account == null) {
            account = "";
        }
        if (showOffline) {
            return dao.d().a(ServerBeanDao.Properties.Account.a(account)).b(ServerBeanDao.Properties.SortKey).c();
        }
        return dao.d().a(ServerBeanDao.Properties.Account.a(account)).a(ServerBeanDao.Properties.SortKey).c();
    }

    public List<ServerBean> queryServersByAccount(String account, String tag, boolean showOffline) {
        if (account == null) {
            account = "";
        }
        if (showOffline) {
            return dao.d()
                    .a(ServerBeanDao.Properties.Account.a(account),
                            new org.greenrobot.greendao.d.i[]{ServerBeanDao.Properties.Tag.a(tag)})
                    .b(ServerBeanDao.Properties.SortKey)
                    .c();
        }
        return dao.d()
                .a(ServerBeanDao.Properties.Account.a(account),
                        new org.greenrobot.greendao.d.i[]{ServerBeanDao.Properties.Tag.a(tag)})
                .a(ServerBeanDao.Properties.SortKey)
                .c();
    }

    public ServerBean findServerByType(String account, Session.SESSION_TYPE sessionType, String resolutionkey) {
        ServerBean result;
        Gson gson = new Gson();
        String json = gson.toJson(sessionType);
        if (sessionType == Session.SESSION_TYPE.DESKTOP) {
            result = dao.d()
                    .a(
                            ServerBeanDao.Properties.Account.a(account),
                            new org.greenrobot.greendao.d.i[]{ServerBeanDao.Properties.MacUid.a(resolutionkey)})
                    .a(
                            ServerBeanDao.Properties.SessionType.a(json),
                            ServerBeanDao.Properties.SessionType.a(),
                            new org.greenrobot.greendao.d.i[0])
                    .a().c();
        } else {
            result = dao.d()
                    .a(
                            ServerBeanDao.Properties.Account.a(account),
                            new org.greenrobot.greendao.d.i[]{
                                    ServerBeanDao.Properties.SessionType.a(json),
                                    ServerBeanDao.Properties.MacUid.a(resolutionkey)})
                    .a().c();
        }
        return result;
    }

    public ServerBean findServerByTypeAndTag(String account, Session.SESSION_TYPE sessionType, String tag, String resolutionKey) {
        ServerBean result;
        Gson gson = new Gson();
        String json = gson.toJson(sessionType);
        if (sessionType == Session.SESSION_TYPE.DESKTOP) {
            result = dao.d()
                    .a(
                            ServerBeanDao.Properties.Account.a(account),
                            new org.greenrobot.greendao.d.i[]{
                                    ServerBeanDao.Properties.Tag.a(tag),
                                    ServerBeanDao.Properties.MacUid.a(resolutionKey)})
                    .a(
                            ServerBeanDao.Properties.SessionType.a(json),
                            ServerBeanDao.Properties.SessionType.a(),
                            new org.greenrobot.greendao.d.i[0])
                    .a().c();
        } else {
            result = dao.d()
                    .a(
                            ServerBeanDao.Properties.Account.a(account),
                            new org.greenrobot.greendao.d.i[]{
                                    ServerBeanDao.Properties.SessionType.a(json),
                                    ServerBeanDao.Properties.Tag.a(tag),
                                    ServerBeanDao.Properties.MacUid.a(resolutionKey)})
                    .a().c();
        }
        return result;
    }
}
