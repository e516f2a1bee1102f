/*
 * Saves a RegionBean into the account record keyed by the account string, through the account DAO
 * of ActivityHelper. An existing record is updated only when the version or the lookup data
 * differ. When there is no record, a new one is inserted with the account string as both email and
 * name.
 */
package com.galsario.remote.region;

import android.content.Context;
import android.text.TextUtils;

import com.galsario.fulong.json.FulongLookupJson;
import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.region2.GlobalLookUp;
import com.galsario.remote.utils.ActivityHelper;
import com.galsario.remote.utils.ObjectEquality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionStore implements GlobalLookUp.Persister {

    private final Logger LOG = LoggerFactory.getLogger("ST-Region");

    private final ActivityHelper recordDao;
    private AppPreferences preference;

    /**
     * A null context throws IllegalArgumentException; both helpers are built from it.
     */
    public RegionStore(Context context) {
        if (null == context) {
            throw new IllegalArgumentException("IllegalArgumentException, context should not be null");
        }
        this.recordDao = new ActivityHelper(context);
        this.preference = new AppPreferences(context);
    }

    @Override
    public void saveRegion(String account, RegionBean region) {
        LOG.trace("");

        // An empty account or a null region returns without writing anything.
        if (TextUtils.isEmpty(account)) {
            return;
        }
        if (null == region) {
            return;
        }

        // A null result means no stored record, which leads to the insert branch below.
        AccountInfo record = recordDao.findAccount(account, null);
        LOG.trace("record:{}", record);

        if (null != record) {
            FulongLookupJson lookupJson = record.getLookupJson();

            // When both version and lookup data are unchanged, nothing is written, so the stored
            // timestamp stays as it was.
            if (ObjectEquality.areEqual((Object) region.getVersion(), (Object) record.getVersion()) &&
                    ObjectEquality.areEqual(lookupJson, region.getInfo())) {
                LOG.trace("skip");
                return;
            }

            // Lookup data, version and a fresh timestamp are written together, so the timestamp
            // marks the last real change.
            record.setLookupJson(region.getInfo());
            record.setVersion(region.getVersion());
            record.setTimestamp(System.currentTimeMillis());

            recordDao.getAccountDao().update(record);
        } else {
            // The new record uses the account string for both email and name.
            record = new AccountInfo();
            record.setEmail(account);
            record.setName(account);
            record.setLookupJson(region.getInfo());
            record.setVersion(region.getVersion());
            record.setTimestamp(System.currentTimeMillis());

            recordDao.getAccountDao().insert(record);
        }
    }
}
