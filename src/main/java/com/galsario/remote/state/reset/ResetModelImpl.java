/*
 * Runs one ResetTask per start call and publishes its progress as ResetState changes through
 * java.util.Observable. The task's final result picks the next state, and setState notifies
 * observers only when the state really changes. ResetModelObserver turns each notification into an
 * onStateChanged call with the current state, result code and error. addObserver calls a new
 * observer at once, and each notification round clears the error afterwards.
 */
package com.galsario.remote.state.reset;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ResetTask;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetModelImpl extends Observable implements ResetModel{
    private static final Logger log = LoggerFactory.getLogger("ST-Reset");

    // Ref
    private final ApiConfig context;

    // States
    private ResetState state = ResetState.ST_UNINIT;
    private int resultCode = 0;
    private DiscoveryErrorInfo error;
    private FulongTask task;


    private final FulongTask.FulongRequestListener taskListener = new FulongTask.FulongRequestListener() {
        @Override
        public void onResult(FulongTask task, int resultCode, boolean isFinished) {
            log.trace("task:{} resultCode:{} isFinished:{}", task, resultCode, isFinished);

            // Intermediate results are ignored: no state change and no notification.
            if (!isFinished) return;

            setResultCode(resultCode);
            // resultCode 2 gives STARTED; 1 gives STOPPED with the task's error; any other value,
            // e.g. 0 or 3, gives FAILED. The code and error are stored before the state, so
            // observers read them in the same notification.
            if (2 == resultCode) {
                setState(ResetState.ST_STARTED);
            } else if (1 == resultCode) {
                setError(task.getErrorInfo());
                setState(ResetState.ST_STOPPED);
            } else {
                setError(task.getErrorInfo());
                setState(ResetState.FAILED);
            }
        }
    };

    public ResetModelImpl(ApiConfig config) {
        context = config;
        log.trace("");
    }

    private synchronized void clearResult() {
        resultCode = 0;
        error = null;
    }

    private void setState(ResetState newState) {
        boolean flag = false;
        synchronized (this) {
            if (!state.equals(newState)) {
                ResetState oldState = state;
                state = newState;
                flag = true;
                log.trace("setState --> old state:{}, new state:{}", oldState, newState);
            }
        }

        if (flag) {
            setChanged();
            notifyObservers();
        }
    }

    private void setError(DiscoveryErrorInfo er) {
        log.trace("setError --> {}", er);
        if (error != er) {
            error = er;
        }
    }

    private void setResultCode(int resultCode) {
        if (this.resultCode != resultCode) {
            this.resultCode = resultCode;
        }
    }

    public boolean isState(ResetState state) {
        return this.state.equals(state);
    }

    @Override
    public synchronized void start(String resetKey) {
        log.trace("");

        // A start while STARTING is ignored; from STOPPING it only logs and carries on; from any
        // other state a new task begins.
        if (isState(ResetState.ST_STARTING)) {
            log.debug("Already in starting state");
            return;
        }
        if (isState(ResetState.ST_STOPPING)) {
            log.warn("Last model still in stopping state");
        }

        // The old result is cleared before STARTING is announced, so observers then see code 0 and
        // no error.
        clearResult();
        setState(ResetState.ST_STARTING);
        task = new ResetTask(context, resetKey);
        task.setRequestListener(taskListener);
        task.execute();
    }

    @Override
    public synchronized void stop() {
        log.trace("");

        // Only STARTING and STARTED are cancelled; ST_UNINIT and STOPPED are left as they are
        // without a log.
        if (isState(ResetState.ST_STARTED) || isState(ResetState.ST_STARTING)) {
            setState(ResetState.ST_STOPPING);
            if (task != null) task.cancel();
            // STOPPED is set right after cancel, without waiting for a callback from the task.
            setState(ResetState.ST_STOPPED);
        } else if (isState(ResetState.FAILED)) {
            log.warn("doCancel, already failed, skip cancel");
        }  else if (isState(ResetState.ST_STOPPING)) {
            log.warn("doCancel, already in stopping, skip cancel");
        }
    }

    @Override
    public void addObserver(Observer o) {
        super.addObserver(o);
        // The new observer gets the current state at once; ResetModelObserver ignores the argument
        // and reads the fields.
        if (o != null) o.update(this, state);
    }

    @Override
    public void deleteObserver(Observer o) {
        super.deleteObserver(o);
    }

    @Override
    public void notifyObservers(Object arg) {
        super.notifyObservers(arg);
        // Observable.notifyObservers() delegates here, so each setState round clears the error
        // after observers have read it, while resultCode is kept.
        error = null;
    }

    public static abstract class ResetModelObserver implements ResetListener, Observer {
        @Override
        public final void update(Observable o, Object arg) {
            // This must be an object of ResetModelImpl
            ResetModelImpl model = (ResetModelImpl) o;
            // Reads the model's fields directly, so it reports the values as they are at
            // notification time.
            int ret = model.resultCode;
            log.trace("state:{}", model.state);
            onStateChanged(model.state, ret, model.error);
        }
    }

    public FulongTask getTask() {
        return task;
    }
}
