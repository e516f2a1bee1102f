/*
 * Stores per-server settings in a ServerDatabase for one account, keyed by the server UID. Each
 * call opens the store, reads or writes resolution, touch mode, security code and OS account,
 * password and domain, then closes it again. writeItem goes through writeServer with the item's
 * chosen bean.
 */
package com.galsario.remote.server;

import android.content.Context;
import android.text.TextUtils;

import com.galsario.remote.bean.Resolutions;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.player.SessionEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerStorageImpl implements ServerStorage {
    private final ServerDatabase store = new ServerDatabase();
    private final Logger logger = LoggerFactory.getLogger("ST-Server");
    private final String account;

    public ServerStorageImpl(String account) {
        this.account = account;
    }

    @Override
    public void readItem(Context context, ServerListItem item) {
        logger.trace("");

        // getServer writes the item's current settings onto the bean first; only its UID is used
        // here.
        ServerBean bean = item.getServer();
        if (bean == null || TextUtils.isEmpty(bean.getMacUid())) {
            logger.warn("read IllegalArgument, null bean or null uuid");
            return;
        }

        String key = bean.getMacUid();
        store.open(context, account);

        Resolutions.Resolution tempResoluiton = Resolutions.Resolution.fromKey(store.getResolution(key));
        SessionEventHandler.TouchMode tempTouchMode = SessionEventHandler.TouchMode.UNDEFINED_MODE;
        try {
            // The stored value is an enum ordinal written by writeServer, so reordering the
            // TouchMode constants changes what stored values mean. An out-of-range index throws
            // and is caught.
            tempTouchMode = SessionEventHandler.TouchMode.values()[store.getTouchMode(key)];
        } catch (Exception e) {
            // invalid stored value: keep the undefined mode
        }

        // An unknown resolution key falls back to the default resolution; the stored OS password
        // goes in through setExtraInfo.
        item.setResolution(tempResoluiton == null ? ServerBean.defaultResolution : tempResoluiton)
                .setTouchMode(tempTouchMode)
                .setExtraInfo(store.getOsPwd(key, context))
                .setOsDomain(store.getOsDomain(key))
                .setOsAcct(store.getOsAcct(key))
                .setSecurityCode(store.getSecurityCode(key, context));

        store.close();
    }

    @Override
    public void writeServer(Context context, ServerBean bean) {
        logger.trace("");

        if (bean == null || TextUtils.isEmpty(bean.getMacUid())) {
            logger.warn("write IllegalArgument, null bean or null uuid");
            return;
        }

        String key = bean.getMacUid();

        store.open(context, account);

        store.setSecurityCode(key, bean.getSecurityCode(), context);
        store.setOsDomain(key, bean.getMacOsDomain());
        store.setOsAcct(key, bean.getMacOsAcct());
        store.setOsPwd(key, bean.getMacOsPwd(), context);
        store.setResolution(key, bean.getResolutionKey());

        SessionEventHandler.TouchMode mode = bean.getTouchMode();
        if (mode != null) {
            // A null touch mode leaves the stored value as it was.
            store.setTouchMode(key, mode.ordinal());
        }

        store.close();
    }

    @Override
    public void writeItem(Context context, ServerListItem item) {
        logger.trace("");

        if (item == null) {
            logger.warn("write IllegalArgument, null ServerListItem");
            return;
        }

        // getServer applies the item's local settings onto the bean, so the stored values are the
        // item's own.
        writeServer(context, item.getServer());
    }
}
