/*
 * Keeps per-user feature records in an IapRecordStore and replaces the user's whole set on each
 * save. saveFeatures opens the store, deletes every record found for the user, saves each new one,
 * then closes it. loadFeatures opens the store, queries it and closes it. Each call opens and
 * closes its own store.
 */
package com.galsario.remote.login2;

import android.content.Context;

import com.galsario.remote.bean.FeatureBean;
import com.galsario.remote.featureshop.IapRecordStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将授权信息存在数据库
 */
public class DbFeatureStore implements FeatureStore {
    private final Logger logger = LoggerFactory.getLogger("ST-Feature");

    public DbFeatureStore() {
    }

    @Override
    public void saveFeatures(Context context, String user, List<FeatureBean> features) {
        final IapRecordStore store = new IapRecordStore();
        store.open(context);

        List<FeatureBean> oldFeatures = store.findByAccount(user);
        if (oldFeatures != null) {
            for (FeatureBean f : oldFeatures) {
                // Failures are logged per record and skipped, so one failed delete or save does
                // not stop the rest, and the user can end up with a partial set.
                try {
                    store.delete(f);
                } catch (Exception e) {
                    logger.error("DB error:\n", e);
                }
            }
        }
        // A null list only clears the user's existing records.
        if (features != null) {
            for (FeatureBean f : features) {
                try {
                    store.save(f);
                } catch (Exception e) {
                    logger.error("DB error:\n", e);
                }
            }
        }
        store.close();
    }

    @Override
    public List<FeatureBean> loadFeatures(Context context, String user) {
        final IapRecordStore store = new IapRecordStore();
        store.open(context);
        List<FeatureBean> result = store.findByAccount(user);
        store.close();
        return result;
    }
}
