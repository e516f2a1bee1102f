/*
 * Looks up a relay for the target server through a token query and rewrites the server bean's
 * relay key, address and port from the answer. connect clears the old relay key and triggers the
 * cloud task. It then requires anywhere access to be enabled before resolveRelay starts a
 * TokenQuery under the context's monitor and blocks on its result. handleRelayResponse turns the
 * result code into an error, or on code 2 copies the relay info into the bean. The command JSON it
 * collects decides whether the relay came through a gateway. Tracking adds up durations and
 * reports every failure except cancel and none.
 */
package com.galsario.remote.session.builder.state;

import android.text.TextUtils;

import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.json.FulongRelayInfoJson;
import com.galsario.fulong.response.FulongResponse;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongRelayTask;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.TokenQuery;
import com.galsario.remote.AnalyticsTracker;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.service.CloudTaskController;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.session.TrackingHub.CasTrackingManager;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingReporter;
import com.galsario.remote.utils.CloseableConnection;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelayCheckBuilder extends ConnState {
    private final Logger log = LoggerFactory.getLogger("ST-SessionBuilder");
    /**
     * Assigned in resolveRelay and read by reset, so a reset during connect can cancel the pending
     * query.
     */
    private TokenQuery relayResolver;
    /**
     * Replaced with a new list at the start of each resolve; handleRelayResponse appends each
     * response's command JSON to it.
     */
    private List<FulongCommandJson> commandJsons = new ArrayList<>();

    private CloseableConnection resolveTask;

    public RelayCheckBuilder(ConnStateListener listener) {
        super(listener);
    }

    /**
     * Adds this state's duration to the stored total, so repeated runs accumulate: a last duration
     * of 1200 plus 300 is stored as "1500". The start time is written only while it is empty, so
     * the earliest start is kept, while the end time is overwritten every time.
     */
    @Override
    protected void fillTracking(SessionSettings tracking, ServerBean bean) {

        // duration
        log.trace("");
        long lastDuration = tracking.getLastDuration();
        log.trace("duration:{}, lastDur:{}", getDuration(), lastDuration);
        tracking.setLastDuration(String.valueOf(lastDuration + getDuration()));

        // start and end time
        if (TextUtils.isEmpty(tracking.getStartTime())) {
            tracking.setStartTime(Long.toString(getStartTime()));
        }

        tracking.setEndTime(Long.toString(getEndTime()));
    }

    /**
     * Only real failures are reported. A null code, a cancel or ERROR_NONE are skipped, and a code
     * without a resultCode is only logged. Each report uses a new TrackingReporter with the
     * CasTrackingManager instance.
     */
    @Override
    protected void fillTrackingError(SessionSettings tracking, SessionBuilder.ErrorCode code) {
        log.trace("");

        if (code != null
                && SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL != code
                && SessionBuilder.ErrorCode.ERROR_NONE != code) {

            SessionSettings.TrackingCode trackingCode = code.resultCode;

            if (trackingCode == null) {
                log.warn("ConnStateRelayCheck tracking exception: can't get tracking code from {}", code);
            } else {
                tracking.setResult(trackingCode);
                // report to tracking system
                TrackingReporter tr = new TrackingReporter();
                tr.report(CasTrackingManager.getInstance(), tracking);
            }
        } else {
            log.warn("ConnStateRelayCheck skip tracking, no match error type:{}", code);
        }
    }

    @Override
    protected void fillTrackingConnected(SessionSettings tracking, ServerBean bean) {
        log.trace("");
    }

    @Override
    public void connect(SessionBuildContext context) {
        log.trace("+");

        start(context);

        ServerBean bean = context.getServerBean();
        boolean ret = false;

        if (bean == null) {
            context.setError(SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_EXCEPTION, null);
            ret = false;
        } else {

            // Clearing the key first means a failed or skipped lookup cannot leave a key from an
            // earlier run in the bean.
            bean.setMacRelayKey("");

            if (isRelayAllowed(context)) {
                ret = resolveRelay(context, bean);
            } else {
                context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_NEED_RELAY, null);
                ret = false;
            }
        }

        if (ret) {
            stop(context, true);
        } else {
            stop(context, false);
        }

        log.trace("-");
    }

    /**
     * The query is cancelled only while the state is busy; resolveRelay also calls this itself
     * when it is interrupted.
     */
    @Override
    public void reset() {
        log.trace("+, isIdle:{}", getIdle());

        if (!getIdle()) {
            if (relayResolver != null) {
                relayResolver.cancel();
            }

            if (resolveTask != null) {
                resolveTask.close();
            }
        }

        log.trace("-");
    }

    /**
     * runCloudTask is fired as a side effect when a service exists, but the answer depends only on
     * the anywhere-access flag of the analytics tracker.
     */
    private boolean isRelayAllowed(SessionBuildContext context) {
        CloudTaskController service = context.getRemoteService();
        if (service != null) {
            service.runCloudTask();
        }
        return AnalyticsTracker.getInstance().isAnywhereAccessEnabled();
    }

    /**
     * The command JSON is recorded even when needOtrl is false, but only with needOtrl true are
     * result codes mapped and the command queue updated. Code 2 is the single success path. Code 1
     * returns false without setting an error, codes 3, 4, 6 and 7 map to specific errors, and any
     * other code becomes ERROR_FULONG_UNKNOWN.
     */
    private boolean handleRelayResponse(SessionBuildContext context, ServerBean bean, FulongTask fulongTask,
                                        int result, boolean needOtrl) {
        FulongResponse fr = fulongTask.getResponse();
        FulongCommandJson cmdJson = (fr != null ? fr.getCommandJson() : null);

        boolean ret = false;

        if (cmdJson != null) {
            commandJsons.add(cmdJson);
        }

        if (needOtrl) {
            CommandQueue commandQueue = CommandQueue.getInstance();
            DiscoveryErrorInfo errorInfo = fulongTask.getErrorInfo();
            // With no error info, an empty message is used for the context error and for the
            // command queue.
            final String descriptionMsg = errorInfo == null ? "" : errorInfo.getMessage();

            switch(result) {
                case 1:
                    break;
                case 2:

                    try {
                        // The task is cast to FulongRelayTask. Any exception here or below is
                        // caught and logged, which leaves ret false without setting an error on
                        // the context.
                        FulongRelayInfoJson.FulongRelayJson relayJson = (((FulongRelayTask) fulongTask).getRelayInfo());
                        if (relayJson != null) {

                            bean.setMacRelayKey(relayJson.getRelayKeySrc());
                            final int relayPort = relayJson.getPort();

                            // A gateway relay is chosen when any collected command JSON marks one,
                            // and the choice is stored on the connect option.
                            boolean relayFoundViaFulongurlBackto = false;
                            if (commandJsons != null) {
                                for (FulongCommandJson t : commandJsons) {
                                    if (t.isGatewayRelay()) {
                                        relayFoundViaFulongurlBackto = true;
                                        break;
                                    }
                                }
                            }

                            context.getConnectOption().setGatewayRelay(relayFoundViaFulongurlBackto);
                            if (relayFoundViaFulongurlBackto) {
                                // gateway relay: use the host and port of the request URL
                                final URL url = fulongTask.getRequest().buildUrl();

                                if (url != null) {

                                    try {
                                        // The IP is cleared first, so a host that the setter
                                        // rejects leaves the IP empty instead of stale.
                                        bean.setMacIP(null);
                                        bean.setMacIP(url.getHost());
                                    } catch (IllegalArgumentException e) {
                                        // do nothing
                                    }

                                    bean.setMacAddr(url.getHost());
                                    // URL.getPort gives -1 when the URL has no explicit port, so
                                    // the protocol default is used; an https URL without a port
                                    // yields 443.
                                    bean.setMacPort((-1 == url.getPort()) ? url.getDefaultPort() : url.getPort());
                                } else {
                                    log.warn("Url NullPointerException");
                                }

                            } else {
                                try {
                                    bean.setMacIP(null);
                                    bean.setMacIP(relayJson.getIpAddr());
                                } catch (IllegalArgumentException e) {
                                    // do nothing
                                }

                                // The FQDN replaces the address only when present; otherwise the
                                // bean keeps its earlier address.
                                if (!TextUtils.isEmpty(relayJson.getFqdn())) {
                                    bean.setMacAddr(relayJson.getFqdn());
                                }
                            }
                            // Only the relay branch takes the port from the relay response; the
                            // gateway branch keeps the port of the request URL.
                            if (!relayFoundViaFulongurlBackto) {
                                bean.setMacPort(relayPort);
                            }

                            ret = true;
                        }
                    } catch (Exception e) {
                        log.error("ConnStateRelay set relay info failed\n", e);
                    }

                    break;
                case 3:
                    context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_AUTH_FAILED, descriptionMsg);
                    break;
                case 4:
                    context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_NOT_ALLOWED, descriptionMsg);
                    break;
                case 6:
                    context.setError(SessionBuilder.ErrorCode.ERROR_PROXY_NEED_AUTH, descriptionMsg);
                    break;
                case 7:
                    context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_TIMEOUT, descriptionMsg);
                    break;
                default:
                    context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_UNKNOWN, descriptionMsg);
            }

            // This runs for every result code, so on success the queue still receives the message,
            // which is empty when there is no error info, and the task status.
            commandQueue.setError(descriptionMsg);
            commandQueue.setStatus(fulongTask.getStatus());
        }

        return ret;
    }

    /**
     * Returns true only when handleRelayResponse accepts a code-2 answer. An interruption before
     * the query starts or while waiting is treated as a cancel.
     */
    private boolean resolveRelay(SessionBuildContext context, ServerBean bean) {
        log.trace("+");

        boolean isRelayFound = false;
        int result = 0;

        boolean isTaskInterrupted = false;

        FulongRelayTask task = new FulongRelayTask(context.getAppContext().getFulongContext(), bean.getMacUid());

        // The interrupt check and the creation of the query happen under the context's monitor. An
        // already interrupted thread never starts a query.
        synchronized (context) {
            if (Thread.currentThread().isInterrupted()) {
                log.error("ConnStateRelayCheck had already interrupted");
                isTaskInterrupted = true;
            } else {
                commandJsons = new ArrayList<>();
                relayResolver = new TokenQuery(task);
                relayResolver.start();
            }
        }

        if (relayResolver != null) {
            try {
                // This blocks until the query returns a result code. On interrupt the thread's
                // interrupt flag is set again so callers can still see it.
                result = relayResolver.awaitResult();
            } catch (InterruptedException ex) {
                log.error("ConnStateRelayCheck doResolveRelayInfo InterruptedException:\n", ex);
                isTaskInterrupted = true;
                Thread.currentThread().interrupt();
            }
        }

        if (isTaskInterrupted) {
            // A cancel skips response handling: reset stops the query and the cancel error is
            // recorded, which fillTrackingError then leaves unreported.
            reset();
            context.setError(SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL, null);
        } else {
            // needOtrl is passed as true, so the result code is mapped and the command queue is
            // updated.
            isRelayFound = handleRelayResponse(context, bean, task, result, true);
        }

        log.trace("-, ret:{}", isRelayFound);

        return isRelayFound;
    }
}
