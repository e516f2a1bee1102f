package com.galsario.remote.utils;

import android.content.Context;

import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.bean.UserAccountItemDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * The screens' access to the user database: saved accounts here, recent computers through
 * getRepository().
 */
public class ActivityHelper {
    private final Context context;

    public ActivityHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public UserAccountItemDao getAccountDao() {
        return ((RemoteApp) context).getDao().getUserAccountItemDao();
    }

    public ServerBeanRepository getRepository() {
        return new ServerBeanRepository(context);
    }

    /**
     * The saved accounts of one login type (0 password, 1 single sign-on), most recently used first.
     */
    public List<AccountInfo> getAccounts(int type) {
        return getAccountDao().queryBuilder()
                .where(UserAccountItemDao.Properties.loginMode.eq(type))
                .orderDesc(UserAccountItemDao.Properties.updateTime)
                .list();
    }

    /**
     * The saved account with this email at this gateway; a null gateway matches any. Null when there
     * is none.
     */
    public AccountInfo findAccount(String email, String gateway) {
        QueryBuilder<AccountInfo> query = getAccountDao().queryBuilder();
        if (gateway == null) {
            query.where(UserAccountItemDao.Properties.userAccount.eq(email));
        } else {
            query.where(UserAccountItemDao.Properties.userAccount.eq(email), UserAccountItemDao.Properties.address.eq(gateway));
        }
        List<AccountInfo> found = query.orderDesc(UserAccountItemDao.Properties.updateTime).limit(1).list();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Forgets the saved accounts with this email at this gateway; a null gateway means at every
     * gateway.
     */
    public void deleteAccount(String email, String gateway) {
        QueryBuilder<AccountInfo> query = getAccountDao().queryBuilder();
        if (gateway == null) {
            query.where(UserAccountItemDao.Properties.userAccount.eq(email));
        } else {
            query.where(UserAccountItemDao.Properties.userAccount.eq(email), UserAccountItemDao.Properties.address.eq(gateway));
        }
        query.buildDelete().executeDeleteWithoutDetachingEntities();
    }
}
