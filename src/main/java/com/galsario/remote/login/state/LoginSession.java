/*
 * Runs one login attempt at a time as an Observable state machine. start builds a FulongLoginTask
 * from the login arguments and the current API configuration. taskListener turns the task's
 * finished result code into STARTED, STOPPED or FAILED, storing the code, error, token and
 * two-step method along the way. Every state change notifies observers, which read state, result
 * code and error straight from this object through StateObserver, and the error is cleared after
 * each notification. cancel stops the task and returns to STOPPED. The two-step method survives
 * reset, so a later remembered-password start can reuse it.
 */
package com.galsario.remote.login.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongLoginTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.remote.AppContext;
import com.galsario.remote.PortalNotifications;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.service.PolicyManager;
import com.galsario.remote.service.PolicyProvider;
import com.galsario.remote.utils.ObjectEquality;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginSession extends Observable implements LoginController {
    private final Logger logger = LoggerFactory.getLogger("ST-Login");
    private final AppContext session;

    private LoginController.State state = LoginController.State.ST_UNINIT;

    private FulongTask                task       = null;
    /**
     * Two-step method from the last result code 20. reset leaves it alone, so it carries into the
     * next start unless that start does not remember the password, which clears it.
     */
    private String                    twoStepMethod       = null;
    private LoginArgument             arguments  = null;
    /**
     * Last finished result code from the task; it is 0 after reset, before any result arrives.
     */
    private int                       resultCode = 0;
    private DiscoveryErrorInfo        error      = null;
    /**
     * Server message stored on result code 20; it is null after reset.
     */
    private String                    token      = null;

    public LoginSession(AppContext session) {
        this.session = session;
    }

    // for LoginController
    @Override
    public synchronized void start(@NonNull final LoginArgument arguments) {
        // A second start while one is starting or still stopping is dropped, so at most one new
        // task is built. From UNINIT, STARTED, FAILED or STOPPED a fresh attempt proceeds.
        if (isState(State.ST_STARTING)) {
            logger.debug("doLoginStart --> Already in starting state");
            return;
        }
        if (isState(State.ST_STOPPING)) {
            logger.warn("doLoginStart --> Last model still in stopping state");
            return;
        }

        if (isState(State.FAILED)) {
            logger.warn("doLoginStart --> Last login routine failed, will flush");
            // Continue
        }


        // Clearing the previous result before moving to STARTING means observers notified of
        // STARTING see result code 0 and no error.
        this.reset();
        this.setState(State.ST_STARTING);
        this.setArgument(arguments);
        PortalNotifications.reset();

        boolean autoLogin = this.arguments.getOption().isAutoLogin();
        boolean bSavePassword = this.arguments.getOption().isRememberPassword();

        PolicyProvider policyManager = PolicyManager.getInstance();
        ApiConfig apiConfig = session.getFulongContext();
        FulongPolicySRCJson compliantJson = policyManager.createDefaultPolicy(apiConfig.getDevUuid());
        // Without a remembered password, the login is fresh and any stored two-step method is
        // dropped. With one, the stored method, login address and skip-verification flag go to the
        // task. In both cases host and port come from the API config only for a non-default
        // address and are null otherwise.
        if (!bSavePassword) {
            this.set2SVMethod(null);
            task = new FulongLoginTask.Builder(apiConfig, autoLogin)
                .setFreshLogin(true)
                .setPolicy(compliantJson)
                .setHost(!this.arguments.getOption().isDefaultAddress() ? apiConfig.getServerUrl().getHost() : null)
                .setPort(!this.arguments.getOption().isDefaultAddress() ? apiConfig.getServerPort() : null)
                .build();
        } else {
            task = new FulongLoginTask.Builder(apiConfig, autoLogin)
                .setFreshLogin(false)
                .setTwoStepInfo(twoStepMethod, this.arguments.getOption().getLoginAddress(), this.arguments.getOption().isSkipVerification())
                .setPolicy(compliantJson)
                .setHost(!this.arguments.getOption().isDefaultAddress() ? apiConfig.getServerUrl().getHost() : null)
                .setPort(!this.arguments.getOption().isDefaultAddress() ? apiConfig.getServerPort() : null)
                .build();
        }
        // The listener is attached before execute so that whatever results the task reports are
        // routed to taskListener.
        task.setRequestListener(taskListener);
        task.execute();

        return;
    }

    @Override
    public synchronized void cancel() {
        // From an active or failed attempt, observers see STOPPING and then STOPPED, with the task
        // cancelled between them. reset runs only after STOPPED, so STOPPED observers still read
        // the last result code. Idle states are left untouched.
        switch (this.state) {
        case ST_STARTING:
        case ST_STARTED:
        case FAILED:
            this.setState(State.ST_STOPPING);
            if(this.task != null) {
                this.task.cancel();
            }
            this.setState(State.ST_STOPPED);
            this.reset();
            break;
        case ST_STOPPING:
        case ST_STOPPED:
        case ST_UNINIT:
            logger.warn("doLoginCancel --> already in stopping/stopped/idle, skip cancel");
            break;
        default:
            logger.warn("doLoginCancel --> un-support status:{}, skip cancel", this.state);
            break;
        }

        return;
    }

    // internal
    private void setState(@NonNull State state) {
        // The comparison and write happen inside the block and notification follows it. Observable
        // only delivers after setChanged, and nothing is sent when the state is unchanged.
        boolean changed = false;
        synchronized (this) {
            if (!this.state.equals(state)) {
                changed = true;
                State oldState = this.state;
                this.state = state;
                logger.trace("setState --> old state:{}, new state:{}", oldState, state);

            }
        }
        if (changed) {
            this.setChanged();
            this.notifyObservers();
        }
        return;
    }

    private void setArgument(@Nullable LoginArgument arguments) {
        if (!ObjectEquality.areEqual(this.arguments, arguments)) {
            this.arguments = arguments;
            logger.trace("setArgument --> new argument:{}", arguments);
        }
        return;
    }

    private void setError(@Nullable DiscoveryErrorInfo error) {
        // The check is by reference, so an equal but distinct error object still replaces the
        // stored one.
        if (this.error != error) {
            this.error = error;
            logger.trace("setError --> {}", error);
        }

        return;
    }

    private void setResultCode(int code) {
        if (this.resultCode != code) {
            this.resultCode = code;
            logger.trace("setResultCode --> {}", code);
        }

        return;
    }

    private void setToken(@Nullable String token) {
        this.token = token;
    }

    private void set2SVMethod(@Nullable String method) {
        if (!ObjectEquality.areEqual(this.twoStepMethod, method)) {
            this.twoStepMethod = method;
            logger.trace("set2SVMethod --> {}", method);
        }
        return;
    }

    public boolean isState(State state) {
        return this.state.equals(state);
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);

        if (observer != null) {
            observer.update(this, this.state);
        }
    }

    @Override
    public void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }


    @Override
    public void notifyObservers(Object arg) {
        super.notifyObservers(arg);

        // clear
        this.error = null;
    }

    private void reset() {
        // twoStepMethod, arguments and state are kept; only per-attempt outputs and the task
        // reference are cleared.
        this.resultCode = 0;
        this.error = null;
        this.token = null;
        this.task = null;
    }

    public String getToken() {
        return this.token;
    }

    public FulongTask getTask() {
        return task;
    }

    private final FulongTask.FulongRequestListener taskListener = new FulongTask.FulongRequestListener() {
        @Override
        public void onResult(FulongTask fulongTaskInstance, int resultCode, boolean isFinish) {
            logger.trace("fulongTask:{}, resultCode:{}, isFinished:{}", fulongTaskInstance, resultCode, isFinish);
            // Intermediate reports are ignored; only the finished call records a result and
            // changes state.
            if (!isFinish) {
                return;
            }
            // Result code, error and token are stored before setState because observers read these
            // fields during the state notification.
            LoginSession.this.setResultCode(resultCode);

            // For example, a finished result 20 stores the two-step error, method and server
            // message, then publishes FAILED with resultCode 20. A later remembered-password start
            // passes that method to setTwoStepInfo.
            switch (resultCode) {
            case 1:
                LoginSession.this.setError(fulongTaskInstance.getErrorInfo());
                LoginSession.this.setState(State.ST_STOPPED);
                break;
            // On success, verify and notification data are copied to PortalNotifications only when
            // present, otherwise the values from start's reset remain. The policy is replaced with
            // the task's before STARTED is published.
            case 2:
                // login succeeded
                if (((FulongLoginTask)LoginSession.this.task).getVerifyJson() != null) {
                    PortalNotifications.setVerifyJson(((FulongLoginTask) LoginSession.this.task).getVerifyJson());
                }

                if (((FulongLoginTask)LoginSession.this.task).getNotificationJson() != null) {
                    PortalNotifications.setNotificationJson(((FulongLoginTask) LoginSession.this.task).getNotificationJson());
                }
                //renew policy
                PolicyProvider policyManager = PolicyManager.getInstance();
                if (policyManager != null) {

                    policyManager.updatePolicy(((FulongLoginTask) LoginSession.this.task).getPolicy());
                }
                LoginSession.this.setState(State.ST_STARTED);
                break;
            case 20:
                // two-step verification required
                LoginSession.this.setError(((FulongLoginTask) LoginSession.this.task).get2SVError());
                LoginSession.this.set2SVMethod(((FulongLoginTask) LoginSession.this.task).get2SVMethod());
                // The server's hint for the code is what the two-step screen shows.
                LoginSession.this.setToken(((FulongLoginTask) LoginSession.this.task).getMessage());
                LoginSession.this.setState(State.FAILED);
                break;
            // Any other finished code fails with the task's own error info.
            default:
                LoginSession.this.setError(fulongTaskInstance.getErrorInfo());
                LoginSession.this.setState(State.FAILED);
                break;
            }
            return;
        }
    };

    /**
     * update ignores the notification argument and assumes the observable is a LoginSession. It
     * reads state, result code and error directly, so subclasses only implement onStateChanged.
     */
    public static abstract class StateObserver implements LoginController.StateListener, Observer {
        @Override
        public final void update(Observable observable, Object obj) {
            LoginSession loginSession = (LoginSession) observable;
            this.onStateChanged(loginSession.state, loginSession.resultCode, loginSession.error);
        }
    }
}
