/*
 * Drives a two-step single sign-on flow on Fulong tasks and broadcasts every state change to
 * java.util.Observable observers. login resets the session and starts a login task, whose success
 * stores a session id and a URL. verify then starts a verify task with the stored account and
 * session id, and its success stores a session token. The stage field records which step ran last,
 * and SsoObserver uses it to choose between onStateChanged with the URL and onStateUpdated with
 * the token. abort and a failed verify send a revoke task for the stored session.
 */
package com.galsario.remote.sso;

import android.text.TextUtils;

import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.sso.SsoLoginTask;
import com.galsario.fulong.task.sso.SsoRevokeTask;
import com.galsario.fulong.task.sso.SsoVerifyTask;
import com.galsario.remote.AppContext;
import com.galsario.remote.utils.ObjectEquality;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoModel extends Observable implements SsoController {
    private static final Logger log = LoggerFactory.getLogger("ST-SSO");

    /**
     * SSO_ST_INIT after reset, SSO_ST_URL from login onward, SSO_ST_USER once verify has been
     * called; SsoObserver gives no callback in SSO_ST_INIT.
     */
    enum SsoStage {
        SSO_ST_INIT,
        SSO_ST_URL,
        SSO_ST_USER,
    }

    private SsoState state = SsoState.ST_UNINIT;
    private SsoStage stage = SsoStage.SSO_ST_INIT;
    private int resultCode = 0;
    private DiscoveryErrorInfo error;
    /**
     * Carries the credentials from login to verify; reset clears them but keeps the context.
     */
    private final SsoSession session = new SsoSession();

    private FulongTask task;


    private final FulongTask.FulongRequestListener taskListener = new FulongTask.FulongRequestListener() {

        @Override
        public void onResult(FulongTask task, int resultCode, boolean isFinished) {
            log.trace("fulongTask:{}, resultCode:{}, isFinished:{}",
                    task, resultCode, isFinished);

            // Only the final callback is acted on; the task is told apart by its class, not
            // compared with the task field.
            if (!isFinished) return;

            setResultCode(resultCode);
            // 1: the task was cancelled, 2: the task succeeded, anything else: failure
            if (task instanceof SsoLoginTask) {
                if (1 == resultCode) {
                    setError(task.getErrorInfo());
                    setState(SsoState.ST_STOPPED);
                } else if (2 == resultCode) {
                    // The session id and URL are stored before ST_STARTED so observers in the URL
                    // stage receive the URL in onStateChanged.
                    SsoLoginTask tt = (SsoLoginTask) task;
                    String sessionId = tt.getResult().getxSessionId();
                    String xauthUrl = tt.getResult().getxUrl();
                    session.setXauthSessionId(sessionId);
                    session.setXauthUrl(xauthUrl);

                    setState(SsoState.ST_STARTED);
                } else {
                    setError(task.getErrorInfo());
                    setState(SsoState.FAILED);
                }
            } else if (task instanceof SsoVerifyTask) {
                if (1 == resultCode) {
                    setError(task.getErrorInfo());
                    setState(SsoState.ST_STOPPED);
                } else if (2 == resultCode) {
                    SsoVerifyTask tt = (SsoVerifyTask) task;
                    String sessionToken = tt.getResult().getxToken();
                    // The token is stored before ST_STARTED so observers in the user stage receive
                    // it in onStateUpdated.
                    session.setXauthSessionToken(sessionToken);

                    setState(SsoState.ST_STARTED);
                } else {
                    setError(task.getErrorInfo());
                    // A revoke for the session id obtained at login is sent before FAILED is
                    // broadcast.
                    revokeSession();
                    setState(SsoState.FAILED);
                }
            } else if (task instanceof SsoRevokeTask) {
                //nothing to do
            }
        }
    };

    public SsoModel(AppContext context) {
        session.context = context;
    }

    /**
     * Called only from login; verify must not reset because it sends the stored account and
     * session id.
     */
    private synchronized void reset() {
        log.trace("");
        resultCode = 0;
        error = null;

        setStage(SsoStage.SSO_ST_INIT);
        session.setAccount(null);
        session.setXauthSessionId(null);
        session.setXauthUrl(null);
        session.setXauthSessionToken(null);
    }

    private void setStage(SsoStage stage) {
        if (this.stage != stage) {
            this.stage = stage;
            log.trace("setStage --> stage:{}", stage);
        }
    }

    /**
     * Broadcasts only on an actual change; this model has no direct listener, so observers are the
     * only receivers.
     */
    private void setState(SsoState newState) {
        boolean isChanged = false;
        synchronized (this) {
            if (!state.equals(newState)) {
                SsoState oldState = state;
                state = newState;
                log.trace("setState --> old state:{}, new state:{}", oldState, newState);
                isChanged = true;
            }
        }
        if (isChanged) {
            setChanged();
            notifyObservers();
        }
    }

    private void setError(DiscoveryErrorInfo error) {
        if (this.error != error) {
            this.error = error;
            log.trace("setError --> {}", error);
        }
    }

    private void setResultCode(int resultCode) {
        if (this.resultCode != resultCode) {
            this.resultCode = resultCode;
        }
    }


    public boolean isInState(SsoState state) {
        return this.state.equals(state);
    }

    @Override
    public synchronized void login(String account) {
        log.trace("doSsoLogin");
        // ST_STARTING and ST_STOPPING both refuse a new login; FAILED, ST_STARTED, ST_STOPPED and
        // ST_UNINIT go ahead.
        if (isInState(SsoState.ST_STARTING)) {
            log.debug("doSsoLogin --> Already in starting state");
            return;
        }
        if (isInState(SsoState.ST_STOPPING)) {
            log.warn("doSsoLogin --> Last model still in stopping state");
            return;
        }

        if (isInState(SsoState.FAILED)) {
            log.warn("doSsoLogin --> Last login routine failed, will flush");
        }

        // reset runs before the stage and state change, so the ST_STARTING broadcast in the URL
        // stage carries a null URL and code 0.
        reset();
        setStage(SsoStage.SSO_ST_URL);
        setState(SsoState.ST_STARTING);

        // The account is stored after that broadcast and is later read by verify and
        // revokeSession.
        session.setAccount(account);
        task = new SsoLoginTask.Builder(session.context.getFulongContext(), account)
                .build();
        task.setRequestListener(taskListener);
        task.execute();
    }

    @Override
    public synchronized void verify() {
        log.trace("doSsoVerify");
        if (isInState(SsoState.ST_STARTING)) {
            log.debug("doSsoVerify --> Already in starting state");
            return;
        }
        if (isInState(SsoState.ST_STOPPING)) {
            log.warn("doSsoVerify --> Last model still in stopping state");
            return;
        }

        if (isInState(SsoState.FAILED)) {
            log.warn("doSsoVerify --> Last login routine failed, will flush");
        }

        // No reset here. The account and session id from the last login are sent as they are, and
        // are null if no login ever succeeded. Switching to SSO_ST_USER before ST_STARTING makes
        // observers get this start through onStateUpdated. After a successful login, state goes
        // from ST_STARTED to ST_STARTING and back to ST_STARTED.
        setStage(SsoStage.SSO_ST_USER);
        setState(SsoState.ST_STARTING);

        task = new SsoVerifyTask.Builder(session.context.getFulongContext(), session.account, session.xauthSessionId)
                .build();
        task.setRequestListener(taskListener);
        task.execute();
    }

    @Override
    public synchronized void abort() {
        log.trace("");
        // Each of these cancels the current task, sends a revoke and ends in ST_STOPPED after an
        // ST_STOPPING broadcast.
        switch (state) {
            case FAILED :
            case ST_STARTED:
            case ST_STARTING:
                setState(SsoState.ST_STOPPING);
                if (task != null) {
                    task.cancel();
                }
                revokeSession();
                setState(SsoState.ST_STOPPED);
                break;
            case ST_STOPPING :
            case ST_STOPPED :
            case ST_UNINIT :
                log.warn("doSsoAbort --> already in stopping/stopped/idle, skip cancel");
                break;
            // Reached only for a state not listed above.
            default:
                log.warn("doSsoAbort --> un-support status:{}, skip cancel", state);
                break;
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

    /**
     * TextUtils.isEmpty treats null and "" alike, so a revoke is sent only when account and
     * session id are both non-empty. The revoke task gets no listener, its result is not tracked,
     * and the session fields stay as they are.
     */
    private void revokeSession() {
        log.trace("");
        if (TextUtils.isEmpty(session.account) || TextUtils.isEmpty(session.xauthSessionId)) {
            log.warn("doRevokeSessionId --> IllegalArgument, account and session id should not be null");
        } else {
            new SsoRevokeTask.Builder(session.context.getFulongContext(), session.account, session.xauthSessionId)
                    .build()
                    .execute();
        }
    }

    public FulongTask getTask() {
        return task;
    }

    /**
     * Subclasses implement the two SsoStateListener callbacks. The final update casts the
     * Observable to SsoModel unconditionally, ignores its argument and reads stage, state, code,
     * error and session directly.
     */
    public static abstract class SsoObserver implements SsoStateListener, Observer {
        @Override
        public final void update(Observable o, Object arg) {
            SsoModel model = (SsoModel) o;
            SsoStage stage = model.stage;

            log.trace("state:{}", model.state);
            // In SSO_ST_INIT neither callback runs, for example for an observer added before the
            // first login.
            switch (stage) {
                case SSO_ST_URL -> onStateChanged(model.state, model.session.xauthUrl, model.resultCode, model.error);
                case SSO_ST_USER -> onStateUpdated(model.state, model.session.xauthSessionToken, model.resultCode, model.error);
            }
        }
    }

    /**
     * Inner class so its setters can use the outer logger; context is set once by the SsoModel
     * constructor and reset never clears it.
     */
    private class SsoSession {
        AppContext context;
        String account;
        String xauthSessionId;
        String xauthUrl;
        String xauthSessionToken;

        /**
         * Each setter returns early when ObjectEquality.areEqual reports no change, so only real
         * changes are stored and logged.
         */
        void setAccount(String account) {
            if (ObjectEquality.areEqual(this.account, account)) {
                return;
            }
            this.account = account;
            log.trace("setAccount --> {}", account);
        }

        void setXauthSessionId(String xauthSessionId) {
            if (ObjectEquality.areEqual(this.xauthSessionId, xauthSessionId)) {
                return;
            }
            this.xauthSessionId = xauthSessionId;
            // the session id is a credential, only log whether it is set
            log.trace("setXauthSessionId --> {}", xauthSessionId == null ? null : "<hidden>");
        }

        void setXauthUrl(String xauthUrl) {
            if (ObjectEquality.areEqual(this.xauthUrl, xauthUrl)) {
                return;
            }
            this.xauthUrl = xauthUrl;
            log.trace("setXauthUrl --> {}", xauthUrl);
        }

        void setXauthSessionToken(String xauthSessionToken) {
            if (ObjectEquality.areEqual(this.xauthSessionToken, xauthSessionToken)) {
                return;
            }
            this.xauthSessionToken = xauthSessionToken;
            // the token is a credential, only log whether it is set
            log.trace("setXauthSessionToken --> {}", xauthSessionToken == null ? null : "<hidden>");
        }
    }
}
