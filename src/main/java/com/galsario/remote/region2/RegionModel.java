/*
 * Runs one remote lookup at a time against the Fulong API, either a full account lookup or a
 * region-info fetch, and reports the outcome as a state machine. lookUp and retrieveRegion first
 * clear earlier results. They then point the shared ApiConfig at the request's host and start a
 * task. The task's listener stores the result and moves state to ST_STARTED, ST_STOPPED or FAILED.
 * Every state change goes first to the single LookUpListener and then to java.util.Observable
 * observers, and RegionObserver turns those observer updates into the same typed callbacks. The
 * error field only lasts until the broadcast that carries it has finished.
 */
package com.galsario.remote.region2;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongLookupTask;
import com.galsario.fulong.task.FulongRegionInfoTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.json.FulongLookupJson;
import com.galsario.fulong.json.FulongRegionInfoJson;
import com.galsario.fulong.util.UrlUtils;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionModel extends Observable implements GlobalLookUp {
    private static final Logger log = LoggerFactory.getLogger("ST-Region");

    /**
     * The task most recently started by lookUp or retrieveRegion; taskListener ignores callbacks
     * from any other task, and cancel acts only on this one.
     */
    private FulongTask task;

    private final ApiConfig fulongApi;

    private GlobalLookUp.LookUpState state = GlobalLookUp.LookUpState.ST_UNINIT;
    private GlobalLookUp.LookUpRequestArgument request;
    private int resultCode = 0;
    private FulongLookupJson lookupInfo;
    private FulongRegionInfoJson regionInfo;
    private DiscoveryErrorInfo error;
    /**
     * Chooses which result the ST_STARTED notification delivers: lookupInfo for LOOKUP_FULL,
     * regionInfo for RETRIEVE_REGION.
     */
    private GlobalLookUp.LookUpMode workType = GlobalLookUp.LookUpMode.LOOKUP_FULL;
    /**
     * Single direct listener, notified before Observable observers; when it is null only observers
     * hear of changes.
     */
    private GlobalLookUp.LookUpListener listener;

    private final FulongTask.FulongRequestListener taskListener = new FulongTask.FulongRequestListener() {

        @Override
        public void onResult(FulongTask fulongTask, int resultCode, boolean isFinished) {
            log.trace("task:{} resultCode:{} isFinished:{}", fulongTask, resultCode, isFinished);

            // Intermediate progress is ignored, as is a finishing task that a newer lookUp or
            // retrieveRegion call has since replaced, so a stale result cannot overwrite the
            // current one.
            if (!isFinished || fulongTask != task) return;

            // The code is stored before any state change so that listeners and observers notified
            // inside setState read the new code.
            setResultCode(resultCode);
            try {
                // 2: the task succeeded, 1: the task was cancelled, anything else: failure
                if (2 == resultCode) {
                    // The field is picked by the task's class rather than by workType; the two
                    // agree because each start method pairs one task class with one mode.
                    if (fulongTask instanceof FulongLookupTask) {
                        setLookupInfo(((FulongLookupTask) fulongTask).getResult());
                    } else if (fulongTask instanceof FulongRegionInfoTask) {
                        setRegionInfo(((FulongRegionInfoTask) fulongTask).getResult());
                    }
                    setState(GlobalLookUp.LookUpState.ST_STARTED);
                } else if (1 == resultCode) {
                    setError(fulongTask.getErrorInfo());
                    setState(GlobalLookUp.LookUpState.ST_STOPPED);
                } else {
                    setError(fulongTask.getErrorInfo());
                    setState(GlobalLookUp.LookUpState.FAILED);
                }
            } catch (Exception e) {
                log.error("GlobalLookUpModel exception:\n", e);
                setError(fulongTask.getErrorInfo());
                setState(GlobalLookUp.LookUpState.FAILED);
            }
        }
    };

    public RegionModel(ApiConfig api) {
        fulongApi = api;
        log.trace("");
    }

    public void setListener(LookUpListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the previous attempt's results but keeps state, workType and task; called only by the
     * two start methods, under the instance lock, just before a new request is installed.
     */
    private synchronized void reset() {
        lookupInfo = null;
        regionInfo = null;
        resultCode = 0;
        error = null;
        request = null;
    }

    private void setRequest(GlobalLookUp.LookUpRequestArgument request) {
        if (this.request != request) {
            this.request = request;
        }
    }

    private void setWorkType(GlobalLookUp.LookUpMode type) {
        if (this.workType != type) {
            this.workType = type;
        }
    }

    /**
     * Only the comparison and swap run under the lock, and notifications follow. Setting the
     * current state again is a no-op with no notification. For example, a cancelled task reporting
     * code 1 after cancel has already moved to ST_STOPPED updates resultCode and error silently.
     */
    private void setState(GlobalLookUp.LookUpState newState) {
        boolean isChanged = false;
        synchronized (this) {
            if (!state.equals(newState)) {
                GlobalLookUp.LookUpState oldState = state;
                state = newState;
                log.trace("setState --> old state:{}, new state:{}", oldState, newState);
                isChanged = true;
            }
        }
        if (isChanged) {
            // Outcome callbacks come before onState; the moves to ST_STARTING and ST_STOPPING
            // reach the listener only through onState.
            switch (newState) {
                case ST_STARTED -> {
                    if (GlobalLookUp.LookUpMode.LOOKUP_FULL == workType) {
                        if (this.listener != null)
                            this.listener.onLookUp(request.getAccount(), request.getVersion(), lookupInfo);
                    } else if (GlobalLookUp.LookUpMode.RETRIEVE_REGION == workType) {
                        if (this.listener != null)
                            this.listener.onRegionInfo(request.getAccount(), request.getVersion(), regionInfo);
                    }
                }
                case ST_STOPPED, FAILED -> {
                    if (this.listener != null)
                        this.listener.onError(request.getAccount(), request.getVersion());
                }
            }
            if (this.listener != null)
                this.listener.onState(newState, resultCode, error);

            // Observable delivers nothing unless the changed flag is set; the no-argument
            // notifyObservers passes null to the override below, which then clears error.
            setChanged();
            notifyObservers();
        }
    }

    private void setError(DiscoveryErrorInfo error) {
        log.trace("setError --> {}", error);
        if (this.error != error) {
            this.error = error;
        }
    }

    private void setRegionInfo(FulongRegionInfoJson info) {
        log.trace("setRegionInfo --> {}", info);
        if (this.regionInfo != info) {
            this.regionInfo = info;
        }
    }

    private void setLookupInfo(FulongLookupJson info) {
        log.trace("setLookUpInfo --> {}", info);
        if (this.lookupInfo != info) {
            this.lookupInfo = info;
        }
    }

    private void setResultCode(int resultCode) {
        if (this.resultCode != resultCode) {
            this.resultCode = resultCode;
        }
    }

    public boolean isInState(GlobalLookUp.LookUpState state) {
        return this.state.equals(state);
    }

    @Override
    public synchronized void lookUp(LookUpRequestArgument request) {
        log.trace("");
        // A second start while one is starting is dropped. A start during ST_STOPPING or from
        // ST_STARTED proceeds and replaces task without cancelling the old one, whose late result
        // the identity check in taskListener then discards.
        if (isInState(GlobalLookUp.LookUpState.ST_STARTING)) {
            log.debug("Already in starting state");
            return;
        }
        if (isInState(GlobalLookUp.LookUpState.ST_STOPPING)) {
            log.warn("Last model still in stopping state");
        }

        // Reset former try
        reset();
        setRequest(request);
        setWorkType(GlobalLookUp.LookUpMode.LOOKUP_FULL);
        // Observers hear ST_STARTING before the new task exists, so getTask still returns the
        // previous task during that notification.
        setState(GlobalLookUp.LookUpState.ST_STARTING);

        // The server URL is set on the shared ApiConfig before the builder is given that config.
        fulongApi.setServerUrl(UrlUtils.toHttpUrl(request.getFqdn()));

        task = new FulongLookupTask.Builder(fulongApi)
                .setAccount(request.getAccount())
                .setPurpose(request.getPurpose().value)
                .setVersion(request.getVersion())
                .build();
        task.setRequestListener(taskListener);
        task.execute();
    }

    @Override
    public synchronized void retrieveRegion(LookUpRequestArgument request) {
        log.trace("");
        if (isInState(GlobalLookUp.LookUpState.ST_STARTING)) {
            log.debug("Already in starting state");
            return;
        }
        if (isInState(GlobalLookUp.LookUpState.ST_STOPPING)) {
            log.warn("Last model still in stopping state");
        }

        // Reset former try
        reset();
        setRequest(request);
        setWorkType(GlobalLookUp.LookUpMode.RETRIEVE_REGION);
        setState(GlobalLookUp.LookUpState.ST_STARTING);

        fulongApi.setServerUrl(UrlUtils.toHttpUrl(request.getFqdn()));

        task = new FulongRegionInfoTask.Builder(fulongApi)
                .setRegionCode(request.getRegionCode())
                .setVersion(request.getVersion())
                .build();
        task.setRequestListener(taskListener);
        task.execute();
    }

    @Override
    public synchronized void cancel() {
        log.trace("");
        // Cancelling passes through ST_STOPPING to ST_STOPPED, broadcasting twice; from ST_UNINIT
        // or ST_STOPPED nothing happens and nothing is logged.
        if (isInState(GlobalLookUp.LookUpState.ST_STARTED) || isInState(GlobalLookUp.LookUpState.ST_STARTING)) {
            setState(GlobalLookUp.LookUpState.ST_STOPPING);
            if (task != null) {
                task.cancel();
            }
            setState(GlobalLookUp.LookUpState.ST_STOPPED);
        } else {
            if (isInState(GlobalLookUp.LookUpState.FAILED)) {
                log.warn("doCancel, already failed, skip cancel");
            } else if (isInState(GlobalLookUp.LookUpState.ST_STOPPING)) {
                log.warn("doCancel, already in stopping, skip cancel");
            }
        }
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
        if (observer != null) {
            observer.update(this, state);
        }
    }

    @Override
    public void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }

    @Override
    public void notifyObservers(Object arg) {
        super.notifyObservers(arg);
        error = null;
    }

    public FulongTask getTask() {
        return task;
    }

    /**
     * Empty defaults let subclasses override only the callbacks they need, while the final update
     * does the dispatch.
     */
    public static abstract class RegionObserver implements GlobalLookUp.LookUpListener, Observer {
        @Override
        public void onState(LookUpState state, int result, DiscoveryErrorInfo errorMessage) {

        }

        @Override
        public void onError(String account, String version) {

        }

        @Override
        public void onLookUp(String account, String version, FulongLookupJson info) {

        }

        @Override
        public void onRegionInfo(String account, String version, FulongRegionInfoJson info) {

        }

        @Override
        public final void update(Observable o, Object arg) {
            // The cast is unconditional, so this observer works only when registered with a
            // RegionModel; the update argument is ignored and every value is read from the model's
            // fields.
            RegionModel model = (RegionModel) o;
            LookUpRequestArgument request = model.request;
            int result = model.resultCode;
            GlobalLookUp.LookUpMode type = model.workType;

            log.trace("state:{}, type:{}", model.state, type);
            switch (type) {
                case RETRIEVE_REGION, LOOKUP_FULL -> {
                    // Same dispatch as the listener path in setState, reading lookupInfo or
                    // regionInfo according to workType.
                    if (LookUpState.ST_STARTED == model.state) {
                        if (GlobalLookUp.LookUpMode.LOOKUP_FULL == type) {
                            onLookUp(request.getAccount(), request.getVersion(), model.lookupInfo);
                        } else if (GlobalLookUp.LookUpMode.RETRIEVE_REGION == type) {
                            onRegionInfo(request.getAccount(), request.getVersion(), model.regionInfo);
                        }
                    } else if ((LookUpState.FAILED == model.state) || (LookUpState.ST_STOPPED == model.state)) {
                        onError(request.getAccount(), request.getVersion());
                    }
                    onState(model.state, result, model.error);
                }
                // Reached only for a mode not handled above.
                default -> log.warn("GlobalLookUpModel un-support worktype:{}", type);
            }
        }
    }
}
