/*
 * Keeps one shared, observable copy of an account's feature list and its business, classroom and
 * support team records, and derives access and SOS answers from them. requestTeams starts a
 * FulongFeaturesTask; its listener hands a successful response to setFeatures, which stores the
 * teams, converts the features, stamps them with the account id, persists them through the feature
 * store and notifies observers. loadFeatures instead reads the persisted list and does not write
 * it back. init must run before requestTeams, since fetching uses the app config that init
 * captures. The SOS level and enable flag are table lookups keyed by two subscription enums
 * derived from the business and support teams.
 */
package com.galsario.remote;

import android.content.Context;

import com.galsario.fulong.json.FulongFeaturesJson;
import com.galsario.fulong.task.FulongFeaturesTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.bean.FeatureBean;
import com.galsario.remote.login2.DbFeatureStore;
import com.galsario.remote.login2.FeatureStore;
import com.galsario.remote.utils.FeatureConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton class for storing and tracking the user's features and teams.
 */
public final class AnalyticsTracker extends Observable {
    private static AnalyticsTracker instance;
    private static final Logger LOGGER = LoggerFactory.getLogger("ST-Main");
    /**
     * Rows are indexed by StbSubscription ordinal and columns by SosSubscription ordinal; e.g.
     * business team active with sessions above zero (row 2) and no active support team (column 0)
     * gives 2.
     */
    private static final int [][]LEVEL_TABLE = {
            {0, 1, 1},
            {0, 1, 1},
            {2, 1, 1},
    };
    /**
     * Same indexing as LEVEL_TABLE; the whole row for STB_SUB_SOS_SESSION_VALID is false, so with
     * valid sessions isSosEnabled returns false whatever the support team is.
     */
    private static final boolean[][] ENABLED_TABLE = {
            {true , true , false},
            {true , true , false},
            {false, false, false},
    };

    /**
     * Constant order matters: the ordinals index LEVEL_TABLE and ENABLED_TABLE, so reordering or
     * inserting constants changes every lookup.
     */
    private enum StbSubscription {
        STB_SUB_SOS_SESSION_EMPTY,
        STB_SUB_NONE,
        STB_SUB_SOS_SESSION_VALID
    }
    private enum SosSubscription {
        SOS_SUB_NONE,
        SOS_SUB_FREE,
        SOS_SUB_LITE
    }



    /**
     * Null until features are loaded or saved, and set back to null by clear; getFeature treats
     * null as no features.
     */
    private List<FeatureBean> featureBeans;
    private AppContext appConfig;
    private FulongFeaturesTask task = null;
    /**
     * Set true once a task is started and reset by requestListener after any result, so
     * requestTeams ignores repeat calls while a request runs.
     */
    private boolean fetching = false;
    /**
     * Holds at most the three fixed keys; values may be null when the response carries no such
     * team, and a key is present even then.
     */
    private HashMap<String, FulongFeaturesJson.FulongTeamJson> teamMap =
            new HashMap<String, FulongFeaturesJson.FulongTeamJson>();
    private Context applicationContext;
    private FeatureStore featureStore = new DbFeatureStore();

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    private AnalyticsTracker() {}

    /**
     * The application context must implement AppInfoProvider or the cast throws; the stored
     * application context is later used by setFeatures to persist.
     */
    public void init(Context context) {
        appConfig = ((AppInfoProvider) context.getApplicationContext())
                .getAppConfig();
        applicationContext = context.getApplicationContext();
    }

    public synchronized void saveFeatures(Context context, String accountId, List<FeatureBean> featureBeans) {
        updateFeatures(context, accountId, featureBeans, true);
    }

    /**
     * Observers are notified even when the store returns null or an empty list.
     */
    public synchronized void loadFeatures(Context context, String accountId) {
        List<FeatureBean> featureBeans = featureStore.loadFeatures(context, accountId);
        updateFeatures(context, accountId, featureBeans, false);
    }

    /**
     * setChanged is required before notifyObservers, otherwise Observable skips the notification.
     */
    private void updateFeatures(Context context, String accountId, List<FeatureBean> featureBeans, boolean store) {
        this.featureBeans = featureBeans;
        if (store)
            persistFeatures(context, accountId);

        setChanged();
        notifyObservers();
    }

    private synchronized void persistFeatures(Context context, String accountId) {
        featureStore.saveFeatures(context, accountId, featureBeans);
    }

    /**
     * Overwrites all three keys on every response, so a team missing from a newer response
     * replaces the older record with null.
     */
    public synchronized void updateTeams(FulongFeaturesJson rsp) {
        if (rsp == null) return;

        teamMap.put("business_team", rsp.getBusinessTeam());
        teamMap.put("classroom_team", rsp.getClassroomTeam());
        teamMap.put("support_team", rsp.getSupportTeam());
        setChanged();
        notifyObservers();
    }

    /**
     * Teams are updated even when the response has no features; a null converted list is still
     * passed on and saved.
     */
    public synchronized void setFeatures(FulongFeaturesJson rsp, String uid) {
        // Update teams
        updateTeams(rsp);

        // Update features
        if (rsp != null && rsp.getFeatures() != null) {
            List<FeatureBean> fBeans = FeatureConverter.toFeatureBeans(rsp.getFeatures());
            if (fBeans != null) {
                for (FeatureBean fBean : fBeans)
                    fBean.setAccount(uid);
            }
            saveFeatures(applicationContext, uid, fBeans);
        }
    }

    public synchronized FulongFeaturesJson.FulongTeamJson getTeam(String team) {
        if (team == null)
            return null;

        return teamMap.get(team);
    }

    /**
     * A team is active only when its seat flag is Boolean.TRUE and its time left is either absent
     * or positive; e.g. seat on with 0 time left gives false, seat on with null time left gives
     * true.
     */
    public static boolean isTeamActive(FulongFeaturesJson.FulongTeamJson teamJson) {
        if (teamJson == null)
            return false;

        boolean isActive = false;
        if (Boolean.TRUE == teamJson.isEnabledSeat()) {
            if (teamJson.getTimeLeft() == null
                    || teamJson.getTimeLeft() > 0) {
                isActive = true;
            }
        }

        return isActive;
    }

    /**
     * Does not cancel a running task, reset fetching or notify observers.
     */
    public synchronized void clear() {
        if (featureBeans != null) {
            featureBeans.clear();
            featureBeans = null;
        }

        teamMap.clear();
    }

    /**
     * Returns the first bean whose feature code equals the given code, or null when there is no
     * list, no code or no match.
     */
    public synchronized FeatureBean getFeature(String feature) {
        FeatureBean feturabean = null;

        if (featureBeans != null && feature != null) {
            for (FeatureBean fb : featureBeans) {
                if (fb.getFeatureCode().equals(feature)) {
                    feturabean = fb;
                    break;
                }
            }
        }

        return feturabean;
    }

    public boolean isBusinessTeamActive() {
        FulongFeaturesJson.FulongTeamJson team = this.getTeam("business_team");
        if (team != null) {
            return isTeamActive(team);
        }

        return false;
    }

    public boolean isSupportTeamActive() {
        FulongFeaturesJson.FulongTeamJson team = this.getTeam("support_team");
        if (team != null) {
            return isTeamActive(team);
        }

        return false;
    }

    /**
     * Applies the same seat and time rules as isTeamActive to the business team, then also needs a
     * feature set with an SOS session count above zero.
     */
    private boolean hasSosSessions() {
        boolean hasSessions = false;
        FulongFeaturesJson.FulongTeamJson team = this.getTeam("business_team");
        if (team != null) {
            if (Boolean.TRUE == team.isEnabledSeat()) {
                // If a seat is active
                if (team.getTimeLeft() == null
                        || team.getTimeLeft() > 0) {
                    // If there is time left
                    if (team.getFeatureSet() != null) {
                        // If there is a feature set
                        if (team.getFeatureSet().getSosSessions() != null) {
                            // If the feature set has an SOS session count
                            hasSessions = team.getFeatureSet().getSosSessions() > 0;
                        }
                    }
                }
            }
        }

        return hasSessions;
    }

    public boolean hasAccessSchedule() {
        boolean ret;

        FulongFeaturesJson.FulongTeamJson teamJson =
                getTeam("business_team");
        if (teamJson == null)
            return false;

        FulongFeaturesJson.FulongFeatureSetJson setJson = teamJson.getFeatureSet();
        if (setJson == null)
            return false;

        ret = Boolean.TRUE.equals(setJson.getAccessSchedule());

        return ret;
    }

    /**
     * True when either the business or the support team's feature set has the SOS reboot flag set
     * to true; team activity is not checked.
     */
    public boolean hasSosReboot() {
        boolean businessTeamEnabled =
                isSosRebootEnabled(getTeam("business_team"));
        boolean supportTeamEnabled =
                isSosRebootEnabled(getTeam("support_team"));

        return businessTeamEnabled || supportTeamEnabled;
    }

    private boolean isSosRebootEnabled(FulongFeaturesJson.FulongTeamJson teamJson) {
        if (teamJson == null)
            return false;

        FulongFeaturesJson.FulongFeatureSetJson setJson = teamJson.getFeatureSet();
        if (setJson == null)
            return false;

        return Boolean.TRUE.equals(setJson.isSosReboot());
    }

    /**
     * True when the active support team is a non-commercial (free) one.
     */
    public boolean isNonCommercial() {
        // FREE is produced only when the support team is active and reports itself non-commercial.
        return getSosSubscription() == SosSubscription.SOS_SUB_FREE;
    }

    /**
     * True once a request for the teams has been answered.
     */
    public synchronized boolean isConnected() {
        // The map fills only through updateTeams, so this stays false until a non-null response
        // has been applied, and clear makes it false again.
        return !teamMap.isEmpty();
    }

    /**
     * True while a request for the teams is in flight.
     */
    public synchronized boolean isConnecting() {
        return fetching;
    }

    public boolean isSosAvailable() {
        return hasSosSessions() || isSupportTeamActive();
    }

    /**
     * Enabled by a usable anywhere_access feature or by an active business or support team.
     */
    public boolean isAnywhereAccessEnabled() {
        boolean anywhereAccess;
        FeatureBean feature = getFeature("anywhere_access");
        anywhereAccess = feature != null && feature.isUsable();
        anywhereAccess = anywhereAccess || isBusinessTeamActive();

        return anywhereAccess || isSupportTeamActive();
    }

    public boolean isXpadEnabled() {
        boolean xpad;
        FeatureBean feature = getFeature("xpad");
        xpad = feature != null && feature.isUsable();
        xpad = xpad || isBusinessTeamActive();

        return xpad || isSupportTeamActive();
    }

    /**
     * Each registration pushes the current state at once, to every registered observer and not
     * only the new one.
     */
    @Override
    public void addObserver(Observer o) {
        super.addObserver(o);
        setChanged();
        notifyObservers();
    }

    public synchronized void requestTeams() {
        if (fetching)
            return;

        fetchTeams();
    }

    /**
     * Only a successful result with status 2 from a FulongFeaturesTask updates teams and features;
     * fetching is cleared in every case.
     */
    private FulongTask.FulongRequestListener requestListener = new FulongTask.FulongRequestListener() {

        @Override
        public void onResult(FulongTask task, int status, boolean success) {
            if (success) {
                if (status == 2) {
                    if (task instanceof FulongFeaturesTask) {
                        FulongFeaturesJson rsp = ((FulongFeaturesTask) task).getResult();
                        setFeatures(rsp, task.getConfig().getAccountId());
                    }
                }
            }

            fetching = false;
        }
    };

    /**
     * Any previous task is cancelled before the new one starts, so at most one request listener
     * result is expected at a time.
     */
    private void fetchTeams() {
        if (task != null) {
            task.cancel();
        }

        task = new FulongFeaturesTask(appConfig.getFulongContext());
        task.setRequestListener(requestListener);
        task.execute(); // Start to fetch feature list
        fetching = true;
    }

    /**
     * Inactive business team gives STB_SUB_NONE; an active one with no feature set or no session
     * count keeps the STB_SUB_SOS_SESSION_EMPTY default; sessions above zero give
     * STB_SUB_SOS_SESSION_VALID.
     */
    private StbSubscription getStbSubscription() {
        StbSubscription ans = StbSubscription.STB_SUB_SOS_SESSION_EMPTY;
        boolean active = isBusinessTeamActive();
        FulongFeaturesJson.FulongTeamJson teamJson;
        if (!active) {
            ans = StbSubscription.STB_SUB_NONE;
        } else {
            teamJson = getTeam("business_team");
            FulongFeaturesJson.FulongFeatureSetJson featureSet =
                    teamJson.getFeatureSet();
            if (featureSet != null) {
                Integer sessions = featureSet.getSosSessions();
                if (sessions != null) {
                    if (sessions > 0) {
                        ans = StbSubscription.STB_SUB_SOS_SESSION_VALID;
                    } else {
                        ans = StbSubscription.STB_SUB_SOS_SESSION_EMPTY;
                    }
                }
            }
        }
        return ans;
    }

    private SosSubscription getSosSubscription() {
        SosSubscription ans = SosSubscription.SOS_SUB_NONE;
        boolean active = isSupportTeamActive();
        FulongFeaturesJson.FulongTeamJson teamJson;
        if (!active) {
            ans = SosSubscription.SOS_SUB_NONE;
        } else {
            teamJson = getTeam("support_team");
            if (teamJson != null) {
                if(teamJson.isNonCommercial()){
                    ans = SosSubscription.SOS_SUB_FREE;
                }else{
                    ans = SosSubscription.SOS_SUB_LITE;
                }
            }
        }
        return ans;
    }

    /**
     * Example: no active business team (STB_SUB_NONE, row 1) and an active commercial support team
     * (SOS_SUB_LITE, column 2) gives LEVEL_TABLE[1][2] = 1.
     */
    public int getSosLevel() {
        StbSubscription stb = this.getStbSubscription();
        SosSubscription sos = this.getSosSubscription();
        return LEVEL_TABLE[stb.ordinal()][sos.ordinal()];
    }

    /**
     * Example: no active business team (row 1) with a free support team (column 1) gives true,
     * while a lite support team (column 2) gives false.
     */
    public boolean isSosEnabled() {
        StbSubscription stb = this.getStbSubscription();
        SosSubscription sos = this.getSosSubscription();
        return ENABLED_TABLE[stb.ordinal()][sos.ordinal()];
    }
}
