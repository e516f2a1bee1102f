/*
 * Saves and loads the list of feature records for one user, with an Android Context passed to each
 * call.
 */
package com.galsario.remote.login2;

import android.content.Context;

import com.galsario.remote.bean.FeatureBean;

import java.util.List;

public interface FeatureStore {
    public void saveFeatures(Context context, String user, List<FeatureBean> features);

    public List<FeatureBean> loadFeatures(Context context, String user);
}
