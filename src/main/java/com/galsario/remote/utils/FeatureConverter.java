package com.galsario.remote.utils;

import com.galsario.fulong.json.FulongFeaturesJson;
import com.galsario.remote.bean.FeatureBean;

import java.util.ArrayList;
import java.util.List;

public class FeatureConverter {

    /**
     * One FeatureBean for each feature of the cloud answer; null for a null list.
     */
    public static List<FeatureBean> toFeatureBeans(List<FulongFeaturesJson.FulongFeatureJson> features) {
        if (features == null) {
            return null;
        }
        List<FeatureBean> beans = new ArrayList<>(features.size());
        for (FulongFeaturesJson.FulongFeatureJson feature : features) {
            beans.add(new FeatureBean(feature));
        }
        return beans;
    }
}
