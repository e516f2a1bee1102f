package com.galsario.remote.bean.dao;

import android.database.sqlite.SQLiteDatabase;

import com.galsario.remote.bean.UserAccountItemDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Knows the DAO classes of the user database and makes sessions on it.
 */
public class UserDaoFactory extends AbstractDaoMaster {

    public UserDaoFactory(SQLiteDatabase db) {
        super(new StandardDatabase(db), DatabaseHelper.SCHEMA_VERSION);
        registerDaoClass(UserAccountItemDao.class);
        registerDaoClass(ServerBeanDao.class);
    }

    public UserDao create() {
        return newSession();
    }

    @Override
    public UserDao newSession() {
        return new UserDao(db, IdentityScopeType.None, daoConfigMap);
    }

    @Override
    public UserDao newSession(IdentityScopeType type) {
        return new UserDao(db, type, daoConfigMap);
    }
}
