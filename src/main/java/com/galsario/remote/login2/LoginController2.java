/*
 * Runs an account sign-in as a chain of stages and publishes the resulting session state to
 * observers. login() picks the first stage from the options: a global region lookup when enabled,
 * otherwise an SSO exchange when the account signs in automatically, otherwise direct
 * verification. Lookup and SSO hand over to the next stage through setStage, and only the verify
 * stage's callback marks the session ST_LOGGED. Each stage callback copies its result, error and
 * message into shared fields before moving the SessionState, and StateObserver instances read
 * those fields on each change and then reset them. The ApiConfig used by the stages is created and
 * later patched by update() calls from an observed FulongContext, so that first notification must
 * arrive before login(); StageNotifier2 separately carries one pending stage message to
 * StageListener instances.
 */
package com.galsario.remote.login2;

import android.content.Context;
import android.text.TextUtils;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.FulongLoginTask;
import com.galsario.fulong.json.FulongFeaturesJson;
import com.galsario.fulong.json.FulongLookupJson;
import com.galsario.fulong.json.FulongRegionInfoJson;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.AccountItem;
import com.galsario.remote.AnalyticsTracker;
import com.galsario.remote.AppContext;
import com.galsario.remote.bean.FeatureBean;
import com.galsario.remote.command.CommandListener;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.login.state.LoginController;
import com.galsario.remote.login.state.LoginSession;
import com.galsario.remote.region.RegionBean;
import com.galsario.remote.region.RegionManager;
import com.galsario.remote.region2.GlobalLookUp;
import com.galsario.remote.region2.RegionModel;
import com.galsario.remote.sso.SsoController;
import com.galsario.remote.sso.SsoModel;
import com.galsario.remote.utils.DeviceUtils;
import com.galsario.remote.utils.FeatureConverter;
import com.galsario.remote.utils.ObjectEquality;

import java.net.URL;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController2 extends Observable implements RemoteSession, AppContext, Observer {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Login");

    /**
     * Application-wide context taken from the constructor's argument; used to save and load
     * feature flags after a login.
     */
    private final Context appContext;
    /**
     * Lock object for fulongContext only, separate from the object monitor held by login,
     * cancelLogin, stopLogin and logout.
     */
    private final byte[] contextLock = new byte[0];
    /**
     * Null until the first update() from a FulongContext; rebuilt by setLoginArgument when the
     * argument changes and patched by later update() calls.
     */
    private ApiConfig fulongContext;
    /**
     * Current sign-in argument; replaced by login() and resumeLogin(), and its account password is
     * overwritten in place by the SSO stage.
     */
    private LoginArgument loginArgs;
    private FulongVerifyJson.FulongUserJson userInfo;
    /**
     * Task of whichever stage reported last, set by every stage callback and cleared by
     * clearSession.
     */
    private FulongTask regionInfo;

    private final StageNotifier2 stageNotifier = new StageNotifier2();
    private RegionManager regionLookup;
    private GlobalLookUp.Persister lookupRequest;
    private AccountStore regionProvider;
    /**
     * Stage currently running; assigned only in setStage, which also starts it.
     */
    private LoginStage stage;

    /**
     * Starts as ST_UNINIT and is only ever set from enum constants through setState, so isState
     * can call equals on it.
     */
    private SessionState state = SessionState.ST_UNINIT;
    /**
     * One-shot result of the last stage callback: written before each state change and reset by
     * StateObserver after it reports them, so each value reaches observers once.
     */
    private int taskResultCode = 0;
    private DiscoveryErrorInfo taskErrInfo;
    private String taskMessage;

    /**
     * Persister handed to each RegionManager that a lookup stage builds in its start().
     */
    public void setLookupRequest(GlobalLookUp.Persister persister) {
        lookupRequest = persister;
    }

    public LoginController2(Context context) {
        appContext = context.getApplicationContext();
    }

    public void setRegionProvider(AccountStore regionProvider) {
        this.regionProvider = regionProvider;
    }

    private AccountStore getRegionProvider() {
        return regionProvider;
    }

    /**
     * True on unsupported devices even when a session is logged in.
     */
    public synchronized boolean isLoginNeeded() {
        return DeviceUtils.isUnsupported() || !isState(SessionState.ST_LOGGED);
    }

    public String getLoginName() {
        if (loginArgs != null && loginArgs.getAccount() != null)
            return loginArgs.getAccount().email;
        return null;
    }


    private void setUserInfo(FulongVerifyJson.FulongUserJson userInfo) {
        this.userInfo = userInfo;
    }

    public FulongVerifyJson.FulongUserJson getUserInfo() {
        return this.userInfo;
    }

    /**
     * Compares and stores under the object monitor but notifies outside that block, so setting the
     * same state twice notifies once. Callers that already hold the monitor (login, cancelLogin,
     * stopLogin, logout) notify while still holding it, so observers run synchronously inside
     * those calls.
     */
    private void setState(SessionState state) {
        boolean changed = false;
        synchronized (this) {
            if (this.state != state) {
                LOG.trace("setState --> {}", state);
                this.state = state;
                changed = true;
            }
        }
        if (changed) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Rebuilds fulongContext with the account's server URL and default-address option only when
     * the argument differs from the stored one, then always pushes credentials, cipher config and
     * the auto-sign-in flag to the client. Throws IllegalArgumentException while no FulongContext
     * update has arrived. A server URL that fails to parse is logged and the builder's URL is left
     * as it was.
     */
    private void setLoginArgument(LoginArgument argument) {
        if (!ObjectEquality.areEqual(loginArgs, argument)) {
            loginArgs = argument;
            synchronized (contextLock) {
                if (fulongContext == null) throw new IllegalArgumentException("Illegal null fulongContext");

                final ApiConfig.Builder builder = new ApiConfig.Builder(fulongContext);
                String account = loginArgs.getAccount() == null ? null : loginArgs.getAccount().serverUrl;
                try {
                    builder.setUrl(UrlUtils.toHttpUrl(account));
                } catch (NullPointerException e) {
                    LOG.error("parse string to url error :\n", e);
                } catch (IllegalArgumentException e) {
                    LOG.error("parse string to url error :\n", e);
                }
                builder.setDefaultAddress(loginArgs.getOption().isDefaultAddress());
                fulongContext = builder.build();
            }
        }

        // Runs even when the argument was unchanged, so an account edited in place still reaches
        // the client.
        synchronized (contextLock) {
            if (fulongContext == null) throw new IllegalArgumentException("Illegal null fulongContext");

            final String email = loginArgs.getAccount() == null ? null : loginArgs.getAccount().email;
            final String password = loginArgs.getAccount() == null ? null : loginArgs.getAccount().password;
            fulongContext.getClient().setCredentials(email, password);
            fulongContext.getClient().setCipherConfig(FulongContext.getInstance(null).getCipherConfig());
            fulongContext.getClient().setAutoSignIn(loginArgs.getAccount().autoSignIn);
        }
    }

    private void setTaskResultCode(int code) {
        if (taskResultCode != code) {
            LOG.trace("setTaskResultCode --> {}", code);
            taskResultCode = code;
        }
    }

    /**
     * Compared by reference, not equals.
     */
    private void setTaskErrInfo(DiscoveryErrorInfo errInfo) {
        if (taskErrInfo != errInfo) {
            LOG.trace("setTaskErrInfo --> {}", errInfo);
            taskErrInfo = errInfo;
        }
    }


    private void setTaskMessage(String message) {
        if (!ObjectEquality.areEqual(taskMessage, message)) {
            LOG.trace("setTaskMessage --> {}", message);
            taskMessage = message;
        }
    }

    public String getTaskMessage() {
        return taskMessage;
    }

    private void setRegionInfo(FulongTask info) {
        regionInfo = info;
    }

    public FulongTask getRegionInfo() {
        return regionInfo;
    }

    private boolean isState(SessionState state) {
        return this.state.equals(state);
    }

    @Override
    public synchronized void login(LoginArgument argument) {
        LOG.trace("");
        // A login already in progress or finished is left alone; logout or stopLogin must come
        // first.
        if (isState(SessionState.ST_LOGGING) || isState(SessionState.ST_LOGGED)) {
            LOG.debug("doLogin --> Already in logging state or had logged in, skip");
            return;
        }

        if (isState(SessionState.ST_STOPPING)) {
            LOG.warn("doLogin --> Last login routine still in stopping state");
            return;
        }
        // A paused login is not rejected: it continues below and its stage is replaced via
        // clearSession.
        if (isState(SessionState.ST_PAUSED))
            LOG.warn("doLogin --> Last login routine still in pause state, will flush");


        // reset data cache
        clearSession();

        // reset login states
        setLoginArgument(argument);
        // The session is ST_LOGGING before the first stage starts; a stage's own ST_STARTING
        // callback then repeats the same state and setState drops the duplicate.
        setState(SessionState.ST_LOGGING);

        final LoginOption option = loginArgs.getOption();
        // Stage choice, e.g. global lookup off and autoSignIn true gives SsoStage at once; with
        // lookup on, LookupStage.nextStage later makes the same autoSignIn choice.
        if (option.isGlobalLookUp()) {
            // A separate config copy, so the lookup's fqdn URL set in LookupStage does not replace
            // the sign-in server URL in fulongContext.
            final ApiConfig apiConfig = ApiConfig.newBuilder(getFulongContext()).build();
            final AccountItem account = loginArgs.getAccount();
            final GlobalLookUp.LookUpRequestArgument lookUpRequestArgument = new GlobalLookUp.LookUpRequestArgument.Builder()
                    .setAccount(account.email)
                    .setFqdn(option.getFqdn())
                    .setVersion(option.getLookUpVersion())
                    .setPurpose(GlobalLookUp.Purpose.SIGNIN)
                    .build();
            setStage(new LookupStage(apiConfig, lookUpRequestArgument));
        } else if (loginArgs.getAccount().autoSignIn) {
            setStage(new SsoStage());
        } else {
            setStage(new VerifyStage(this, loginArgs));
        }
    }


    @Override
    public synchronized void cancelLogin() {
        LOG.trace("");
        // Only an in-progress or paused login is stopped. The state becomes ST_STOPPING before
        // stop(), so any setStage triggered by the stopping stage is ignored, then ST_STOPPED; the
        // stage object stays until the next clearSession.
        switch (state) {
            case ST_LOGGING:
            case ST_PAUSED:
                setState(SessionState.ST_STOPPING);
                if (stage != null) stage.stop();
                setState(SessionState.ST_STOPPED);
                break;
            case ST_LOGGED:
                LOG.warn("doLoginCancel --> IllegalStateException, Already logged, skip cancel");
                break;
            case ST_FAILED:
                LOG.warn("doLoginCancel --> Already login failed, skip cancel");
                break;
            case ST_STOPPING:
            case ST_STOPPED:
                LOG.warn("doLoginCancel --> Already in stopping state or already stopped, skip cancel");
                break;

            default:
                LOG.warn("doLoginCancel --> Not yet logging, skip cancel");
        }
        // Task fields are cleared on every branch, including the skipped ones.
        resetTaskState();
    }

    /**
     * Like cancelLogin(), but also stops a failed login. The task fields are reset in every case.
     */
    @Override
    public synchronized void stopLogin() {
        LOG.trace("");
        switch (state) {
            case ST_LOGGING:
            case ST_PAUSED:
            case ST_FAILED: {
                setState(SessionState.ST_STOPPING);
                final LoginStage current = stage;
                if (current != null) current.stop();
                setState(SessionState.ST_STOPPED);
                break;
            }
            case ST_LOGGED:
                LOG.warn("doLoginStop --> IllegalStateException, Already logged, skip stop, suggest to call doLogout instead");
                break;
            case ST_STOPPING:
            case ST_STOPPED:
                LOG.warn("doLoginStop --> Already in stopping state or already stopped, skip stop");
                break;
            default:
                LOG.warn("doLoginStop --> Not yet logging, skip stop");
        }
        resetTaskState();
    }

    @Override
    public synchronized void logout() {
        LOG.trace("");
        // Unfinished logins only add a warning and fall through to the same stop sequence as a
        // logged-in session.
        switch (state) {
            case ST_LOGGING:
            case ST_PAUSED:
            case ST_FAILED:
                LOG.warn("doLogout --> IllegalStateException, Not yet logged in");
            case ST_LOGGED:
                setState(SessionState.ST_STOPPING);
                if (stage != null) stage.stop();
                setState(SessionState.ST_STOPPED);
                break;
            case ST_STOPPING:
            case ST_STOPPED:
                LOG.warn("doLogout --> Already in stopping state or already stopped, skip logout");
                break;
            default:
                LOG.warn("doLogout --> Not yet logged in, skip logout");
        }
        // Runs on every branch; when the state is still ST_STOPPING its setStage(null) is skipped
        // and the stage is kept.
        clearSession();
    }


    @Override
    public synchronized void resumeLogin(LoginOption option) {
        LOG.trace("");
        // A state other than ST_PAUSED is logged but not refused; only a missing stage ends the
        // resume early.
        if (!isState(SessionState.ST_PAUSED))
            LOG.warn("doResume --> IllegalStateException, {} not in paused", state);

        if (stage == null) {
            LOG.warn("doResume --> IllegalStateException, no instance in paused");
            return;
        }

        // A verify stage restarts with loginArgs, so it sends these options (e.g. the two-step
        // code) to the server.
        if (option != null)
            loginArgs = new LoginArgument.Builder().from(loginArgs)
                    .option(option)
                    .build();
        // How a resume continues depends on the stage: SSO start() calls verify once an SSO URL
        // was stored, verify start() signs in again with the updated loginArgs, and a lookup stage
        // is not resumed.
        final LoginStageType type = stage.stage;
        switch (type) {
            case STAGE_SSO:
            case STAGE_VERIFY:
                setState(SessionState.ST_LOGGING);
                stage.start();
                break;

            case STAGE_LOOKUP:
                LOG.warn("doResume --> IllegalStateException, {}", type);
        }
    }

    @Override
    public LoginArgument getLoginArgument() {
        return loginArgs;
    }

    @Override
    public AccountItem getAccount() {
        return loginArgs == null ? null : loginArgs.getAccount();
    }

    @Override
    public SessionState getState() {
        return state;
    }

    /**
     * The new observer is updated at once with the current state; for a StateObserver that also
     * consumes and resets the current task fields, as every StateObserver update does.
     */
    public void addStateListener(StateObserver observer) {
        LOG.trace("");
        addObserver(observer);
        observer.update(this, null);
    }

    public void removeStateObserver(StateObserver observer) {
        LOG.trace("");
        deleteObserver(observer);
    }

    /**
     * Returns null before the first FulongContext update.
     */
    @Override
    public ApiConfig getFulongContext() {
        synchronized (contextLock) {
            return fulongContext;
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        synchronized (contextLock) {
            if (fulongContext == null) {
                FulongContext context = (FulongContext) observable;
                fulongContext = context.buildClient().build();
                fulongContext.getCommandService().addListener(CommandListener.getInstance());
                return;
            }
            if (o instanceof String) {
                String key = (String) o;
                FulongContext context = (FulongContext) observable;
                if (key.equals("ProxyAuth")) {
                    fulongContext.setProxyCredentials(context.getProxyUser(), context.getProxyPassword());
                    fulongContext.setProxyEnabled(context.isProxyEnabled());
                }
                if (key.equals("backend"))
                    try {
                        URL url = UrlUtils.toHttpUrl(context.getUrl());
                        fulongContext.setServerUrl(url);
                    } catch (NullPointerException e) {
                        LOG.error("parse string to url error :\n", e);
                    } catch (IllegalArgumentException e) {
                        LOG.error("parse string to url error :\n", e);
                    }
            }
        }
    }

    /**
     * Sets the task fields to their no-result values: code 0, no error, no message.
     */
    private void resetTaskState() {
        LOG.trace("");
        taskResultCode = 0;
        taskErrInfo = null;
        taskMessage = null;
    }

    /**
     * Drops what belongs to the previous attempt: task fields, queued commands, a pending stage
     * message, client session data, the region callback on loginArgs, user and region info, and
     * the current stage (unless the state is ST_STOPPING, which setStage ignores).
     */
    private void clearSession() {
        LOG.trace("");
        resetTaskState();
        CommandQueue.getInstance().reset();
        stageNotifier.clearPending();
        synchronized (contextLock) {
            if (fulongContext != null) {
                fulongContext.getClient().clear();
            }
        }
        if (loginArgs != null)
            loginArgs.setCallback(null);
        setUserInfo(null);
        setRegionInfo(null);
        setStage(null);
    }

    public void addStageListener(StageListener listener) {
        stageNotifier.addObserver(listener);
    }

    public void removeStageListener(StageListener listener) {
        stageNotifier.deleteObserver(listener);
    }

    /**
     * See StageNotifier2.setPending for when a repeated message is dropped.
     */
    public void notifyStageChange(String stage, boolean silent) {
        stageNotifier.setPending(stage, silent);
    }

    /**
     * The cloud logged the account off: the sign-in session is stopped, then the message is passed
     * on to the screens.
     */
    public void logOff(String msg, boolean kicked) {
        logout();
        // Posted after logout because logout's clearSession clears any pending stage message; the
        // reverse order would wipe this one.
        notifyStageChange(msg, kicked);
    }

    /**
     * Ignored while ST_STOPPING, so callbacks from a stopping stage cannot start a successor. The
     * field is assigned before start(), so a stage that hands over inside start() replaces itself:
     * setStage(lookup) starts lookup, which finds a current cached region, calls nextStage and
     * setStage(verify), leaving stage equal to the verify stage when the outer call returns.
     * Passing the same instance again does not restart it.
     */
    private synchronized void setStage(final LoginStage stage) {
        if (isState(SessionState.ST_STOPPING)) {
            LOG.info("setStage --> In cancelling, skip");
            return;
        }
        if (this.stage != stage) {
            LOG.info("setStage --> {}, {}", stage != null ? stage.stage : LoginStageType.STAGE_NONE, stage);
            this.stage = stage;
            if (this.stage != null) this.stage.start();
        }
    }


    /**
     * Only the verify stage carries results: its LoginSession's task is cast to FulongLoginTask to
     * read the message, user and features. Features are tagged with the login name, saved for that
     * account and loaded back; the region and account are saved only when the option is SSO.
     */
    private void onLoggedIn(LoginStage stage) {
        LOG.trace("onLoggedIn");

        if (stage == null)
            return;
        if (LoginStageType.STAGE_VERIFY != stage.stage) {
            return;
        }
        // Feature
        final FulongLoginTask task = ((FulongLoginTask) ((LoginSession) ((VerifyStage) stage).loginController).getTask());

        setTaskMessage(task.getMessage());
        setUserInfo(task.getVerifyJson() != null ? task.getVerifyJson().getUser() : null);
        final FulongFeaturesJson json = task.getFeaturesJson();
        // The tracker receives the features even when json is null; saving and loading below need
        // a non-null feature list.
        AnalyticsTracker.getInstance().setFeatures(json, getLoginName());
        if (json != null && json.getFeatures() != null) {
            List<FeatureBean> featureBeans = FeatureConverter.toFeatureBeans(json.getFeatures());
            final String account = getLoginName();
            if (featureBeans != null) {
                for (FeatureBean bean : featureBeans) {
                    bean.setAccount(account);
                }
            }

            AnalyticsTracker.getInstance().saveFeatures(appContext, account, featureBeans);

            AnalyticsTracker.getInstance().loadFeatures(appContext, account);
        }

        // Region
        if (loginArgs.getOption().isSso()) {
            if (regionLookup != null)
                regionLookup.saveRegion();
            if (getRegionProvider() != null)
                getRegionProvider().save(getAccount());
        }
    }

    /**
     * Base of the sign-in steps; the type tag lets resumeLogin and the setStage log tell them
     * apart.
     */
    private abstract class LoginStage {
        protected final LoginStageType stage;

        public LoginStage(LoginStageType stage) {
            this.stage = stage;
        }

        public abstract void start();

        public abstract void stop();
    }

    private class VerifyStage extends LoginStage {
        /**
         * Copies the session's result, error, token and task into the shared fields before
         * changing state, because setState notifies observers that read those fields at once.
         */
        private LoginSession.StateObserver stateListener = new LoginSession.StateObserver() {
            @Override
            public void onStateChanged(LoginController.State state, int result, DiscoveryErrorInfo errInfo) {
                LOG.trace("state:{}", state);

                final LoginSession task = (LoginSession) loginController;
                final FulongTask backup = task.getTask();
                final String message = task.getToken();

                setTaskResultCode(result);
                setTaskErrInfo(errInfo);
                setTaskMessage(message);
                setRegionInfo(backup);
                switch (state) {
                    case ST_STARTING:
                        setState(SessionState.ST_LOGGING);
                        break;
                    // onLoggedIn runs before the state becomes ST_LOGGED, so user info and
                    // features are in place when observers learn of the login.
                    case ST_STARTED:
                        onLoggedIn(VerifyStage.this);
                        setState(SessionState.ST_LOGGED);
                        break;
                    case ST_STOPPING:
                        setState(SessionState.ST_STOPPING);
                        break;
                    case ST_STOPPED:
                        setState(SessionState.ST_STOPPED);
                        break;
                    case FAILED:
                        // result code 20 pauses the login instead of failing it
                        if (20 == result)
                            setState(SessionState.ST_PAUSED);
                        else
                            setState(SessionState.ST_FAILED);
                        break;
                    default:
                }
            }
        };
        private final LoginController loginController;
        private final LoginArgument loginArgument;

        /**
         * The controller is passed as the LoginSession's AppContext, and the listener is attached
         * before start() can run.
         */
        public VerifyStage(AppContext context, LoginArgument args) {
            super(LoginStageType.STAGE_VERIFY);
            loginArgument = args;
            loginController = new LoginSession(context);
            ((LoginSession) loginController).addObserver(stateListener);

        }

        @Override
        public void start() {
            loginController.start(loginArgs);
        }

        @Override
        public void stop() {
            loginController.cancel();
        }
    }

    private class LookupStage extends LoginStage {
        /**
         * Only onState has an effect here; the other callbacks have empty bodies.
         */
        private final GlobalLookUp.LookUpListener lookupListener = new GlobalLookUp.LookUpListener() {
            @Override
            public void onLookUp(String account, String fqdn, FulongLookupJson json) {

            }

            @Override
            public void onRegionInfo(String account, String fqdn, FulongRegionInfoJson json) {

            }

            @Override
            public void onState(GlobalLookUp.LookUpState state, int result, DiscoveryErrorInfo errInfo) {
                LOG.trace("state:{}", state);
                final RegionModel task = (RegionModel) lookupTask;
                setTaskResultCode(result);
                setTaskErrInfo(errInfo);
                setRegionInfo(task.getTask());
                switch (state) {
                    case ST_STARTING:
                        setState(SessionState.ST_LOGGING);
                        break;
                    // A finished lookup keeps the session logging and hands over to SSO or verify.
                    case ST_STARTED:
                        setState(SessionState.ST_LOGGING);
                        nextStage();
                        break;
                    case ST_STOPPING:
                        setState(SessionState.ST_STOPPING);
                        break;
                    case ST_STOPPED:
                        setState(SessionState.ST_STOPPED);
                        break;
                    case FAILED:
                        setState(SessionState.ST_FAILED);
                        break;
                    default:
                }
            }

            @Override
            public void onError(String account, String fqdn) {

            }
        };
        private final GlobalLookUp lookupTask;
        private GlobalLookUp.LookUpRequestArgument lookupArgs;

        /**
         * The lookup's config points at the request's fqdn rather than the account's server URL.
         */
        LookupStage(ApiConfig apiConfig, GlobalLookUp.LookUpRequestArgument args) {
            super(LoginStageType.STAGE_LOOKUP);
            lookupArgs = args;
            final ApiConfig lookUpConfig = ApiConfig.newBuilder(apiConfig)
                    .setUrl(UrlUtils.toHttpUrl(lookupArgs.getFqdn()))
                    .build();
            lookupTask = new RegionModel(lookUpConfig);
        }

        @Override
        public void start() {
            // A new region manager on each start; it receives lookupListener and becomes the
            // model's listener for the requests below.
            regionLookup = new RegionManager.Builder()
                    .setPersister(lookupRequest)
                    .setListener(lookupListener)
                    .build();
            RegionBean region = regionLookup.findRegion(lookupArgs.getAccount());
            LOG.trace("region:{}", region);
            LOG.trace("LookUpRequestArgument:{}", lookupArgs);
            // No stored region, or one without an API, triggers a full lookup; a stored region
            // whose version differs from the request's retrieves region info for its default
            // region code; a current region skips the network and moves on via nextStage.
            if (region == null || !region.hasApi()) {
                ((RegionModel) lookupTask).setListener(regionLookup);
                lookupTask.lookUp(lookupArgs);
            } else if (region.isVersionChanged(lookupArgs.getVersion())) {
                lookupArgs = lookupArgs.toBuilder().setRegionCode(region.getDefaultRegion()).build();
                ((RegionModel) lookupTask).setListener(regionLookup);
                lookupTask.retrieveRegion(lookupArgs);
            } else {
                nextStage();
            }
        }



        @Override
        public void stop() {
            lookupTask.cancel();
        }

        public void nextStage() {
            LOG.trace("next");
            // Reads the region again from the manager; no region, or one without an API, aborts
            // with IllegalStateException.
            final RegionBean region = regionLookup.findRegion(lookupArgs.getAccount());

            if (region == null || !region.hasApi())
                throw new IllegalStateException("IllegalStateException, no valid region info");

            // The region travels with the login argument and is cleared again by clearSession.
            loginArgs.setCallback(region);

            // Applies the region to the shared config and the account before the next stage
            // starts.
            RegionManager.applyRegion(region, fulongContext, getAccount());

            if (loginArgs.getAccount().autoSignIn) {
                setStage(new SsoStage());
            } else {
                setStage(new VerifyStage(LoginController2.this, loginArgs));
            }
        }
    }

    /**
     * When onStateChanged reports ST_STARTED, the reported string is stored as ssoUrl and the
     * session pauses. After resumeLogin, start() calls verify() instead of login(), and when
     * onStateUpdated reports ST_STARTED its string becomes the account password and a verify stage
     * follows.
     */
    private class SsoStage extends LoginStage {

        private String ssoUrl;


        private SsoModel.SsoObserver ssoListener = new SsoModel.SsoObserver() {
            @Override
            public void onStateChanged(SsoController.SsoState state, String ssoAccount, int result, DiscoveryErrorInfo errInfo) {
                LOG.trace("state:{}", state);
                final SsoModel task = (SsoModel) ssoTask;
                setTaskResultCode(result);
                setTaskErrInfo(errInfo);
                setRegionInfo(task.getTask());
                switch (state) {
                    case ST_STARTING:
                        setState(SessionState.ST_LOGGING);
                        break;
                    // Pausing lets StateObserver pass the stored ssoUrl to onError; resumeLogin
                    // then restarts this same stage.
                    case ST_STARTED:
                        setState(SessionState.ST_LOGGING);
                        setSsoUrl(ssoAccount);
                        setState(SessionState.ST_PAUSED);
                        break;
                    case ST_STOPPING:
                        setState(SessionState.ST_STOPPING);
                        break;
                    case ST_STOPPED:
                        setState(SessionState.ST_STOPPED);
                        break;
                    case FAILED:
                        setState(SessionState.ST_FAILED);
                        break;
                    default:
                }
            }

            @Override
            public void onStateUpdated(SsoController.SsoState state, String ssoAccount, int result, DiscoveryErrorInfo errInfo) {
                LOG.trace("state:{}", state);
                final SsoModel task = (SsoModel) ssoTask;
                setTaskResultCode(result);
                setTaskErrInfo(errInfo);
                setRegionInfo(task.getTask());
                switch (state) {
                    case ST_STARTING:
                        setState(SessionState.ST_LOGGING);
                        break;
                    case ST_STARTED:
                        setState(SessionState.ST_LOGGING);
                        // saveSsoUrl re-applies the login argument so the client holds the new
                        // credentials before the verify stage starts.
                        saveSsoUrl(ssoAccount);
                        nextStage();
                        break;
                    case ST_STOPPING:
                        setState(SessionState.ST_STOPPING);
                        break;
                    case ST_STOPPED:
                        setState(SessionState.ST_STOPPED);
                        break;
                    case FAILED:
                        setState(SessionState.ST_FAILED);
                        break;
                    default:
                }
            }
        };

        private final SsoController ssoTask;

        public SsoStage() {
            super(LoginStageType.STAGE_SSO);
            ssoTask = new SsoModel(LoginController2.this);
            ((SsoModel) ssoTask).addObserver(ssoListener);
        }


        @Override
        public void start() {
            // Empty until onStateChanged reports ST_STARTED; after that a restart from resumeLogin
            // verifies instead of starting a new SSO login.
            if (TextUtils.isEmpty(ssoUrl))
                ssoTask.login(getLoginName());
            else
                ssoTask.verify();
        }

        @Override
        public void stop() {
            ssoTask.abort();
        }

        private void setSsoUrl(String url) {
            if (!ObjectEquality.areEqual(ssoUrl, url)) {
                ssoUrl = url;
                LOG.trace("setSsoUrl --> {}", url);
            }
        }

        private void saveSsoUrl(String ssoAccount) {
            // Edits the shared account in place; the credential step of setLoginArgument runs
            // regardless of equality, so the client gets this value.
            loginArgs.getAccount().password = ssoAccount;
            setLoginArgument(loginArgs);
        }

        public void nextStage() {
            setStage(new VerifyStage(LoginController2.this, loginArgs));
        }
    }

    /**
     * STAGE_NONE appears in the setStage log when the stage is cleared.
     */
    enum LoginStageType {
        STAGE_NONE, STAGE_LOOKUP, STAGE_SSO, STAGE_VERIFY
    }

    /**
     * Delivers a pending stage message once: the first listener to see pending clears the flag, so
     * listeners notified later in the same round, or added later, skip it.
     */
    public static abstract class StageListener implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            final StageNotifier2 observable = (StageNotifier2) o;
            if (observable.pending) {
                observable.pending = false;
                onPending(observable.stateName, observable.silent);
            }
        }

        protected abstract void onPending(String stage, boolean silent);
    }

    /**
     * Holds at most one pending stage message with its silent flag.
     */
    public static class StageNotifier2 extends Observable {
        private boolean pending = false;
        private String stateName;
        private boolean silent;


        private synchronized void setPending(String stage, boolean silent) {
            // stateName is compared by reference, so an equal but distinct string counts as new.
            // Example: setPending(s, false) twice with the same s and no listener clearing pending
            // in between notifies once.
            if (!pending || stateName != stage || this.silent != silent) {
                pending = true;
                stateName = stage;
                this.silent = silent;
                setChanged();
                notifyObservers();
            }
        }


        /**
         * Does not notify; listeners simply find nothing pending.
         */
        private synchronized void clearPending() {
            pending = false;
            stateName = null;
            silent = false;
        }

        @Override
        public synchronized void addObserver(Observer observer) {
            super.addObserver(observer);
            // A listener added while a message is pending receives it at once.
            observer.update(this, null);
        }
    }


    /**
     * Turns each controller notification into onStateChanged with the state, result code and error
     * message and code; for a paused session it also calls onError with the SSO URL, or onInfo
     * with the task message when a verify stage paused with code 20.
     */
    public static abstract class StateObserver implements SessionListener, Observer {

        @Override
        public final void update(Observable o, Object arg) {
            final LoginController2 controller = (LoginController2) o;
            // No error gives an empty message but a null code.
            final String errorMessage = controller.taskErrInfo != null ? controller.taskErrInfo.getMessage() : "";
            final Integer errorCode = controller.taskErrInfo != null ? controller.taskErrInfo.getCode() : null;

            onStateChanged(controller.state, controller.taskResultCode, errorMessage, errorCode);

            if (SessionState.ST_PAUSED == controller.state) {
                if (controller.stage instanceof SsoStage) {
                    SsoStage ssoStage = (SsoStage) controller.stage;
                    if (!TextUtils.isEmpty(ssoStage.ssoUrl)) {
                        onError(ssoStage.ssoUrl);
                    }

                } else if (controller.stage instanceof VerifyStage) {
                    if (20 == controller.taskResultCode)
                        onInfo(controller.taskMessage);
                }
            }

            // Task fields are consumed here, so each value is reported once; an observer notified
            // later in the same round sees code 0 and no error.
            controller.resetTaskState();
        }
    }
}
