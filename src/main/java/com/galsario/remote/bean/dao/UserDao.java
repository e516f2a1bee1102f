package com.galsario.remote.bean.dao;

import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.UserAccountItemDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * A session on the user database, holding one DAO per table.
 */
public class UserDao extends AbstractDaoSession {
    private final UserAccountItemDao userAccountItemDao;
    private final ServerBeanDao serverBeanDao;

    public UserDao(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        DaoConfig accountConfig = daoConfigMap.get(UserAccountItemDao.class).clone();
        accountConfig.initIdentityScope(type);
        DaoConfig serverConfig = daoConfigMap.get(ServerBeanDao.class).clone();
        serverConfig.initIdentityScope(type);

        userAccountItemDao = new UserAccountItemDao(accountConfig, this);
        serverBeanDao = new ServerBeanDao(serverConfig, this);
        registerDao(AccountInfo.class, userAccountItemDao);
        registerDao(ServerBean.class, serverBeanDao);
    }

    public UserAccountItemDao getUserAccountItemDao() {
        return userAccountItemDao;
    }

    public ServerBeanDao getServerBeanDao() {
        return serverBeanDao;
    }
}
