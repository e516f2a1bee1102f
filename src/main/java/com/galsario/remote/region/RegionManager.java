/*
 * Keeps the current region for one account and tells java.util.Observable observers when it
 * changes. requestLookup registers this manager as the lookup's listener and starts a lookup.
 * Results come back through the LookUpListener callbacks: onLookUp builds a new RegionBean, and
 * onRegionInfo patches the one already held. Each callback is then forwarded to the optional
 * listener from the builder. saveRegion hands the held region to the persister, and the static
 * applyRegion copies a region's default endpoints into the API config, the account item and the
 * tracking singletons.
 */
package com.galsario.remote.region;

import android.text.TextUtils;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.json.FulongLookupJson;
import com.galsario.fulong.json.FulongRegionInfoJson;
import com.galsario.fulong.tracking.ConfigUpdater;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.AccountItem;
import com.galsario.remote.region2.GlobalLookUp;
import com.galsario.remote.region2.RegionModel;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.utils.ObjectEquality;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionManager extends Observable implements GlobalLookUp.LookUpListener {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Region");

    /**
     * The only region held. It is null until the first onLookUp or setRegion, and findRegion,
     * saveRegion and onRegionInfo all read it.
     */
    private RegionBean region;
    private final GlobalLookUp lookup;
    private final GlobalLookUp.Persister persister;
    /**
     * Optional downstream listener; each LookUpListener callback reaches it after local handling.
     */
    private final GlobalLookUp.LookUpListener listener;

    /**
     * No builder field is required: lookup, persister and listener may each be null, and each
     * method checks before using them.
     */
    private RegionManager(Builder builder) {
        if (null == builder) {
            throw new IllegalArgumentException("IllegalArgumentException, RegionManager Builder should not be null");
        }

        this.persister = builder.persister;
        this.lookup = builder.lookup;
        this.listener = builder.listener;

    }

    public GlobalLookUp getLookup() {
        return lookup;
    }

    /**
     * Observers are notified only when the new region differs according to
     * ObjectEquality.areEqual. setChanged must run before notifyObservers, or Observable skips the
     * notification.
     */
    public void setRegion(final RegionBean region) {
        if (!ObjectEquality.areEqual(this.region, region)) {
            this.region = region;
            LOG.trace("setRegion --> {}", region);
            // notify observer that region has changed
            setChanged();
            notifyObservers();
        } else {
            LOG.trace("skip");
        }
    }

    /**
     * Returns the held region only when its account equals the argument. An empty argument or no
     * held region gives null.
     */
    public RegionBean findRegion(String account) {
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        if (null != this.region) {
            return account.equals(region.getAccount()) ? region : null;
        }
        return null;
    }

    /**
     * With no lookup or no argument, it logs a warning and returns. The cast requires the lookup
     * to be a RegionModel, or it throws ClassCastException. The listener is set before lookUp so
     * that results reach this manager.
     */
    public void requestLookup(final GlobalLookUp.LookUpRequestArgument argument) {
        if (null == lookup || null == argument) {
            LOG.warn("builder without GlobalLookUpModelImpl or argument");
            return;
        }

        ((RegionModel) lookup).setListener(this);
        lookup.lookUp(argument);
    }

    /**
     * Does nothing without a persister or a held region; the account key is taken from the region
     * itself.
     */
    public void saveRegion() {
        LOG.trace("");
        if (null != persister) {
            if (null != region) {
                persister.saveRegion(region.getAccount(), region);
            }
        }
    }

    /**
     * build() throws IllegalArgumentException when the response has no recommended region with a
     * matching entry. In that case neither setRegion nor the forwarding to the listener runs.
     */
    @Override
    public void onLookUp(String account, String version, FulongLookupJson lookup) {
        RegionBean region = new RegionBean.Builder()
                .setAccount(account).setInfo(lookup).setVersion(version).build();
        setRegion(region);

        if (null != listener) {
            listener.onLookUp(account, version, lookup);
        }
    }

    @Override
    public void onRegionInfo(String account, String version, FulongRegionInfoJson regionInfo) {
        // Updates happen only when a region for the same account is held. Otherwise it logs an
        // error and still forwards the callback to the listener.
        RegionBean region = findRegion(account);
        if (null == region) {
            LOG.error("IllegalState, lost the last Lookup info");
        } else {
            // The FQDN is stamped with the response's region name and code before putRegion, so it
            // replaces an entry with that code or is appended.
            FulongLookupJson.RegionFqdn fqdn = regionInfo.getFqdn();
            fqdn.setRegionName(regionInfo.getRegionName());
            fqdn.setRegionCode(regionInfo.getRegionCode());

            region.putRegion(regionInfo.getRegionCode(), fqdn);
            region.setVersion(version);

            LOG.trace("setRegion --> {}", region);
            // The held bean was changed in place rather than replaced, so observers are notified
            // here directly instead of through setRegion.
            setChanged();
            notifyObservers();
        }

        if (null != listener) {
            listener.onRegionInfo(account, version, regionInfo);
        }
    }

    @Override
    public void onState(GlobalLookUp.LookUpState state, int result, DiscoveryErrorInfo error) {
        LOG.trace("state:{}", state);
        if (null != listener) {
            listener.onState(state, result, error);
        }
    }

    @Override
    public void onError(String account, String version) {
        if (null != listener) {
            listener.onError(account, version);
        }
    }

    @Override
    public synchronized void addObserver(Observer o) {
        // Besides registering the observer, it calls update at once with a null argument, so a new
        // observer sees the current state without waiting for a change.
        super.addObserver(o);
        // Run observer once when it added to observable
        o.update(this, null);
    }

    //////////////////////////////////////////////////
    //                                              //
    //                BUILDER                       //
    //                                              //
    //////////////////////////////////////////////////

    public static class Builder {
        private GlobalLookUp.Persister persister;

        private GlobalLookUp lookup;
        private GlobalLookUp.LookUpListener listener;

        public Builder setPersister(GlobalLookUp.Persister persister) {
            this.persister = persister;
            return this;
        }

        public Builder setLookup(GlobalLookUp lookup) {
            this.lookup = lookup;
            return this;
        }

        public Builder setListener(GlobalLookUp.LookUpListener listener) {
            this.listener = listener;
            return this;
        }

        public RegionManager build() {
            return new RegionManager(this);
        }
    }

    //////////////////////////////////////////////////
    //                                              //
    //                STATIC                        //
    //                                              //
    //////////////////////////////////////////////////

    public static void applyRegion(RegionBean region, ApiConfig fulongConfig, AccountItem accountItem) {
        // Region, config and account item must each be non-null, or IllegalArgumentException is
        // thrown.
        if (null == region) {
            throw new IllegalArgumentException("IllegalArgumentException, RegionBean should not be null");
        }
        if (null == fulongConfig) {
            throw new IllegalArgumentException("IllegalArgumentException, FulongContext should not be null");
        }
        if (null == accountItem) {
            throw new IllegalArgumentException("IllegalArgumentException, AccountItem should not be null");
        }

        // Without default region info, nothing is changed. Otherwise the region code goes to
        // accountItem.deviceId, and the api value goes unchanged to serverUrl and, after
        // UrlUtils.toHttpUrl, to the config.
        FulongLookupJson.RegionFqdn fqdn = region.getDefaultRegionInfo();
        if (null != fqdn) {
            accountItem.deviceId = fqdn.getRegionCode();
            accountItem.serverUrl = fqdn.getApi();
            fulongConfig.setServerUrl(UrlUtils.toHttpUrl(fqdn.getApi()));
            LOG.info("Update the fulong fqdn: {}", fqdn.getApi());

            // Update tracking
            String trackingUrl = fqdn.getTrackingApi();
            // Each tracking URL is optional. An empty value leaves that tracker untouched, and a
            // null ConfigUpdater instance is skipped.
            if (!TextUtils.isEmpty(trackingUrl)) {
                ConfigUpdater tracking = ConfigUpdater.getInstance();
                if (null != tracking) {
                    tracking.setTrackingUrl(UrlUtils.toHttpUrl(trackingUrl));
                }
                LOG.info("Update the fulong tracking fqdn: {}", trackingUrl);
            }
            String trackingCasUrl = fqdn.getTrackingCas();
            if (!TextUtils.isEmpty(trackingCasUrl)) {
                LOG.info("Update the cas tracking fqdn: {}", trackingCasUrl);
                // Any exception while converting or setting the CAS URL is logged and does not
                // reach the caller.
                try {
                    String urlString = UrlUtils.toHttpUrl(trackingCasUrl).toString();
                    if (!TextUtils.isEmpty(urlString)) {
                        TrackingHub.CasTrackingManager.getInstance().setUrl(urlString);
                    }
                } catch (Exception e) {
                    LOG.warn("Update the cas tracking fqdn exception\n", e);
                }
            }

            // Each getDefaultRegionInfo call in this log statement repeats the list scan.
            LOG.trace("region:{}, version:{}, default region:{}:{}, tracking_fulong:{}, tracking_cas:{}, web_sos:{}, web:{}",
                    region, region.getVersion(),
                    region.getDefaultRegion(), region.getDefaultRegionInfo(),
                    region.getDefaultRegionInfo().getTrackingApi(),
                    region.getDefaultRegionInfo().getTrackingCas(),
                    region.getDefaultRegionInfo().getWebSos(),
                    region.getDefaultRegionInfo().getWeb());
        }
    }
}
