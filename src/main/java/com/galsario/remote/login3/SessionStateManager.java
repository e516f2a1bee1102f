/*
 * Runs one app-wide password reset flow for one account and reports its progress to listeners
 * through java.util.Observable. login picks a stage from the argument's option. It is either a
 * SignInStage, which first looks up the account's region through GlobalLookUp and then chains into
 * a ResetStage, or a ResetStage right away. Each stage's model calls back into the shared fields
 * (state, resultCode, taskError, task), and setState notifies every StateObserver whenever the
 * state really changes. stop cancels the active stage, and login is refused while a run is
 * starting, started or stopping.
 */
package com.galsario.remote.login3;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.json.FulongLookupJson;
import com.galsario.fulong.json.FulongRegionInfoJson;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.AccountItem;
import com.galsario.remote.AppContext;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.state.reset.ResetModel;
import com.galsario.remote.state.reset.ResetModelImpl;
import com.galsario.remote.region.RegionBean;
import com.galsario.remote.region.RegionManager;
import com.galsario.remote.region2.GlobalLookUp;
import com.galsario.remote.region2.RegionModel;
import com.galsario.remote.utils.ObjectEquality;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionStateManager extends Observable implements LoginTask {
    private static final Logger log = LoggerFactory.getLogger("ST-Main");

    private final AppContext context;
    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static SessionStateManager instance;

    // States
    private TaskState state = TaskState.ST_UNINIT;
    private FulongTask task;
    /**
     * Last result code copied from the active stage's model; 0 before any report and after reset.
     */
    private int resultCode = 0;
    private DiscoveryErrorInfo taskError;
    private String token;

    /**
     * Stored by login and read again by SignInStage.next when it builds the reset stage.
     */
    private ResetPwArgument argument;

    /**
     * Active stage; only changed through setStage, which also starts it.
     */
    private Stage stage;

    private SessionStateManager(AppContext context) {
        this.context = context;
    }

    /**
     * context is only checked on the first call; later calls return the existing instance and
     * ignore the argument, even a null one.
     */
    public static SessionStateManager getInstance(AppContext context) {
        synchronized (SessionStateManager.class) {
            if (null == instance) {
                synchronized (SessionStateManager.class) {
                    if (null == instance) {
                        if (null == context) {
                            throw new IllegalArgumentException("context is null");
                        }
                        instance = new SessionStateManager(context);
                    }
                }
            }
            return instance;
        }
    }

    /**
     * Observers are notified outside the lock and only on a real change, so STARTING followed by
     * STARTING sends one notification, not two.
     */
    private void setState(TaskState newState) {
        boolean flag = false;
        synchronized (this) {
            if (state != newState) {
                log.trace("setState --> {}", newState);
                state = newState;
                flag = true;
            }
        }

        if (flag) {
            setChanged();
            notifyObservers();
        }
    }

    private void setArgument(ResetPwArgument argument) {
        // Uses ObjectEquality, so an equal argument keeps the stored reference.
        if (!ObjectEquality.areEqual(this.argument, argument)) {
            this.argument = argument;
            log.trace("setArgument --> {}", argument);
        }
    }

    private void setResultCode(int code) {
        if (resultCode != code) {
            log.trace("setTaskResultCode --> {}", code);
            resultCode = code;
        }
    }

    private void setTaskError(DiscoveryErrorInfo error) {
        // Compared by reference, not by content.
        if (taskError != error) {
            log.trace("setTaskErrInfo --> {}", error);
            taskError = error;
        }
    }

    private void setTask(FulongTask task) {
        this.task = task;
    }

    public FulongTask getTask() {
        return task;
    }

    private boolean isState(TaskState state) {
        return this.state.equals(state);
    }

    @Override
    public synchronized void login(ResetPwArgument argument) {
        log.trace("");

        if (isState(TaskState.ST_STARTING) || isState(TaskState.ST_STARTED)) {
            log.debug("doRest --> Already in logging state or had logged in, skip");
            return;
        }
        if (isState(TaskState.ST_STOPPING)) {
            log.warn("doReset --> Last reset routine still in stopping state");
            return;
        }

        // Runs before the new argument is stored. It clears the result, resets the shared
        // CommandQueue and drops the old stage via setStage(null), which does not call stop on it.
        cleanup();

        setArgument(argument);

        // STARTING is set before the stage starts, so the model's own ST_STARTING report later
        // finds no change and sends no second notification.
        setState(TaskState.ST_STARTING);

        LoginOption option = this.argument.getOption();
        ApiConfig config = ApiConfig.newBuilder(context.getFulongContext()).build();

        // A global lookup first resolves the account's region, using the email, FQDN and version
        // from the option; otherwise the reset runs at once against the default config.
        if (option.isGlobalLookup()) {
            AccountItem item = this.argument.getAccount();
            GlobalLookUp.LookUpRequestArgument lookUpArgument = new GlobalLookUp.LookUpRequestArgument.Builder()
                    .setAccount(item.email)
                    .setFqdn(option.getFqdn())
                    .setVersion(option.getVersion())
                    .setPurpose(GlobalLookUp.Purpose.SIGNIN).build();
            setStage(new SignInStage(config, lookUpArgument));
        } else {
            ResetStage stage = new ResetStage(config,
                this.argument.getAccount().email);
            setStage(stage);
        }
    }

    /**
     * Stops the current stage. ST_STARTING, ST_STARTED and
     * ST_FAILED go through ST_STOPPING to ST_STOPPED; the other states are left unchanged. The
     * result is cleared in every case.
     */
    @Override
    public synchronized void stop() {
        log.trace("");
        switch (state) {
            case ST_STARTING:
            case ST_STARTED:
            case ST_FAILED:
                setState(TaskState.ST_STOPPING);
                if (stage != null) {
                    stage.stop();
                }
                // With a ResetStage whose model is starting or started, the model's own STOPPED
                // report already moves this manager to STOPPED, so this call then sends no second
                // notification.
                setState(TaskState.ST_STOPPED);
                break;
            case ST_STOPPING:
            case ST_STOPPED:
                log.warn("doStop --> Already in stopping state or already stopped, skip cancel");
                break;
            default:
                log.warn("doStop --> Not yet starting, skip cancel");
                break;
        }
        // Runs in every branch, so listeners added after stop see result code 0 and no error.
        reset();
    }

    /**
     * The listener is updated at once with the current state; that update also runs reset through
     * StateObserver.update, clearing any pending result code and error.
     */
    public void addListener(StateObserver listener) {
        log.trace("");
        addObserver(listener);
        listener.update(this, null);
    }

    public void removeListener(StateObserver listener) {
        log.trace("");
        deleteObserver(listener);
    }

    private void reset() {
        log.trace("");
        resultCode = 0;
        taskError = null;
        token = null;
    }

    private void cleanup() {
        log.trace("");
        reset();
        CommandQueue.getInstance().reset();
        setTask(null);
        setStage(null);
    }

    private synchronized void setStage(Stage stage) {
        // While STOPPING, no stage is installed or started, so a stage change triggered during
        // stop is dropped.
        if (isState(TaskState.ST_STOPPING)) {
            log.info("setStage --> In cancelling, skip");
            return;
        }
        // Passing the current stage again does not restart it, and replacing a stage does not stop
        // the old one.
        if (this.stage != stage) {
            log.info("setStage --> {}", stage);
            this.stage = stage;
            if (this.stage != null) {
                this.stage.start();
            }
        }
    }

    /**
     * One step of a run: setStage calls start, and the manager's stop calls stop.
     */
    private abstract class Stage {
        protected StageType stageType = StageType.STAGE_NONE;

        public Stage(StageType type) {
            stageType = type;
        }

        public abstract void start();

        public abstract void stop();
    }

    private class ResetStage extends Stage {
        private final String resetKey;
        private final ResetModel model;
        /**
         * Copies result, error and task before the state, so the notification sent by setState
         * carries them. ST_UNINIT has no case: the immediate call made when the listener is
         * registered copies 0, null and a null task without changing the state.
         */
        private ResetModelImpl.ResetModelObserver resetListener = new ResetModelImpl.ResetModelObserver() {
            @Override
            public void onStateChanged(ResetModel.ResetState state, int resultCode, DiscoveryErrorInfo error) {
                log.trace("state:{}", state);
                // The cast holds because the constructor always creates a ResetModelImpl.
                ResetModelImpl impl = (ResetModelImpl) model;
                FulongTask task = impl.getTask();
                // Process result
                setResultCode(resultCode);
                setTaskError(error);
                setTask(task);

                // Process new state
                switch (state) {
                    case ST_STARTING:
                        setState(TaskState.ST_STARTING);
                        break;
                    case ST_STARTED:
                        setState(TaskState.ST_STARTED);
                        break;
                    case FAILED:
                        setState(TaskState.ST_FAILED);
                        break;
                    case ST_STOPPING:
                        setState(TaskState.ST_STOPPING);
                        break;
                    case ST_STOPPED:
                        setState(TaskState.ST_STOPPED);
                        break;
                }
            }
        };

        /**
         * ResetModelImpl.addObserver calls resetListener at once, so this constructor already
         * writes resultCode, taskError and task on the manager.
         */
        public ResetStage(ApiConfig config, String resetKey) {
            super(StageType.STAGE_RESET);
            this.resetKey = resetKey;
            model = new ResetModelImpl(config);
            // Listen to the state changed
            ((ResetModelImpl) model).addObserver(resetListener);
        }

        @Override
        public void start() {
            model.start(resetKey);
        }

        @Override
        public void stop() {
            model.stop();
        }
    }

    enum StageType {
        STAGE_NONE,
        STAGE_LOOKUP,
        STAGE_RESET
    }

    private class SignInStage extends Stage {
        private final GlobalLookUp.LookUpListener signInListener
                = new GlobalLookUp.LookUpListener() {
            @Override
            public void onLookUp(String account, String fqdn, FulongLookupJson json) {

            }

            @Override
            public void onRegionInfo(String account, String fqdn, FulongRegionInfoJson json) {

            }

            @Override
            public void onError(String account, String fqdn) {

            }

            // Same mapping as the reset listener, except that a finished lookup goes on to the
            // reset step.
            @Override
            public void onState(GlobalLookUp.LookUpState state, int resultCode, DiscoveryErrorInfo error) {
                log.trace("state:{}", state);
                RegionModel model = (RegionModel) SignInStage.this.model;

                // Process result
                setResultCode(resultCode);
                setTaskError(error);
                setTask(model.getTask());

                // Process new state
                switch (state) {
                    case ST_STARTING:
                        setState(TaskState.ST_STARTING);
                        break;
                    // The manager stays STARTING because the reset still has to run; next() builds
                    // and starts it.
                    case ST_STARTED:
                        setState(TaskState.ST_STARTING);
                        next();
                        break;
                    case FAILED:
                        setState(TaskState.ST_FAILED);
                        break;
                    case ST_STOPPING:
                        setState(TaskState.ST_STOPPING);
                        break;
                    case ST_STOPPED:
                        setState(TaskState.ST_STOPPED);
                        break;
                }
            }
        };
        private final GlobalLookUp.LookUpRequestArgument signInRequest;
        private final GlobalLookUp model;
        private final RegionManager regionLookup;

        SignInStage(ApiConfig config, GlobalLookUp.LookUpRequestArgument argument) {
            super(StageType.STAGE_LOOKUP);
            signInRequest = argument;
            // Lookup requests go to the FQDN converted to an HTTP URL; the reset config is built
            // separately in next.
            ApiConfig lookupConfig = ApiConfig
                    .newBuilder(config)
                    .setUrl(UrlUtils.toHttpUrl(signInRequest.getFqdn()))
                    .build();

            model = new RegionModel(lookupConfig);
            // Collects the lookup results and forwards events to signInListener; no persister is
            // set.
            regionLookup = new RegionManager.Builder()
                    .setListener(signInListener)
                    .setPersister((GlobalLookUp.Persister) null)
                    .build();
        }

        @Override
        public void start() {
            ((RegionModel) model).setListener(regionLookup);
            model.lookUp(signInRequest);
        }

        @Override
        public void stop() {
            model.cancel();
        }

        public void next() {
            log.trace("next");
            // An IllegalStateException thrown here, when no region or no API is found, propagates
            // out of onState.
            RegionBean region = regionLookup.findRegion(signInRequest.getAccount());
            if (region == null || !region.hasApi()) {
                throw new IllegalStateException("IllegalStateException, no valid region info");
            }
            AccountItem item = argument.getAccount();
            // A fresh config from the app context has the found region applied before the reset
            // uses it.
            ApiConfig config = ApiConfig.newBuilder(context.getFulongContext()).build();
            RegionManager.applyRegion(region, config, item);

            // Reset password
            ResetStage stage = new ResetStage(config,
                    argument.getAccount().email);
            // Replaces this SignInStage with the reset stage and starts it; the lookup stage is
            // not stopped.
            setStage(stage);
        }
    }

    /**
     * Turns each Observable notification into onStateChanged with the manager's current state,
     * result code and error.
     */
    public static abstract class StateObserver implements TaskListener, Observer {
        @Override
        public final void update(Observable o, Object arg) {
            // The observable is always a SessionStateManager
            SessionStateManager manager = (SessionStateManager) o;
            String errMessage = "";
            // Without an error the message is "" and the code is null.
            Integer errCode = null;
            if (manager.taskError != null) {
                errMessage = manager.taskError.getMessage();
                errCode = manager.taskError.getCode();
            }

            // Afterwards reset clears resultCode, taskError and token, so the next notification
            // reports 0 and no error unless a stage sets them again.
            onStateChanged(manager.state, manager.resultCode, errMessage, errCode);

            // Clear the consumed result
            manager.reset();
        }
    }
}
