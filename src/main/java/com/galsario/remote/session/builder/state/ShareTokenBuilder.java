/*
 * Obtains a service token for a connection attempt and turns the answer into the server list used
 * to build the session. The public connect decides on multi-session support. The private connect
 * builds a ServiceTokenTask keyed by the server's shared token or by its mac UID, runs it through
 * a TokenQuery and passes the result to handleServiceResponse. That method maps the result code to
 * a context error or, on success, fills serverList and updates the passed ServerBean. A small
 * retry state machine can turn one answer into a follow-up request by UID and then one by shared
 * token, each by re-entering connect. The tracking hooks later read the same serverList, category
 * and tokenQuery to report the attempt.
 */
package com.galsario.remote.session.builder.state;

import android.text.TextUtils;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.AppInfo;
import com.galsario.fulong.response.FulongResponse;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ServiceTokenTask;
import com.galsario.fulong.task.TokenQuery;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.json.FulongFeaturesJson;
import com.galsario.fulong.json.FulongRelayInfoJson;
import com.galsario.fulong.json.FulongServerJson;
import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.remote.AnalyticsTracker;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionBuilder;
import com.galsario.remote.session.builder.SessionBuilder2;
import com.galsario.remote.tracking.ConnTypes;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingReporter;
import com.galsario.remote.utils.HostnameUtils;
import com.galsario.remote.utils.ObjectEquality;
import com.galsario.remote.utils.ServerUtils;

import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareTokenBuilder extends ConnState {
    private final Logger log = LoggerFactory.getLogger("ST-SessionBuilder");
    /**
     * Query for the latest request; reset cancels it and fillTrackingError reads its task's error
     * info, so it still holds the last query after the request has ended.
     */
    private TokenQuery tokenQuery;
    /**
     * Requested token category, null until setTokenType is called; it picks the request key (4
     * uses the mac UID, anything else the shared token), the SOS tracking type and the
     * multi-session rules.
     */
    private Integer category = null;
    /**
     * Cleared before each request and then OR-ed with the response's gateway-relay flag, so it
     * reflects only the current request.
     */
    private boolean gatewayRelay = false;
    /**
     * Progress of the retry sequence; nothing here sets it back to RETRY_NONE, so one builder runs
     * the sequence only once.
     */
    private RetryStatus retryStatus = RetryStatus.RETRY_NONE;
    /**
     * Servers parsed from the latest successful token response; null before that or after a parse
     * failure, and read by fillTracking and getServers.
     */
    private List<ServerBean> serverList;
    /**
     * Session control taken from the last category-3 request that returned a token body; other
     * requests leave it unchanged.
     */
    private FulongServiceTokenJson.SessionControl sessionControl;

    /**
     * Steps of the retry sequence. NONE is the first request; UUID_NEED and TOKEN_NEED make
     * connect send a follow-up by mac UID (category 4) or by shared token (category 3), and the
     * matching DONE value is set as that request is built, so no follow-up repeats. Example: a
     * category-3 request answered with 17 goes NONE, UUID_NEED, UUID_DONE, and if the UID answer
     * brings a different shared token, TOKEN_NEED, TOKEN_DONE: three requests in all.
     */
    private enum RetryStatus {
        RETRY_NONE,
        RETRY_UUID_NEED,
        RETRY_UUID_DONE,
        RETRY_TOKEN_NEED,
        RETRY_TOKEN_DONE
    }


    public ShareTokenBuilder(ConnStateListener listener) {
        super(listener);
    }

    /**
     * Affects only requests built after the call; with a null category the request goes out by
     * shared token with a null category.
     */
    public void setTokenType(Integer category) {
        log.info("ConnStateShareToken set category --> {}", category);
        this.category = category;
    }

    public List<ServerBean> getServers() {
        return serverList;
    }

    public FulongServiceTokenJson.SessionControl getSessionControl() {
        return sessionControl;
    }

    private void setRetryStatus(RetryStatus status) {
        log.info("set ConnStateShareToken retry --> <{}>", status);
        this.retryStatus = status;
    }


    @Override
    protected void fillTracking(SessionSettings sessionSettings, ServerBean serverBean) {
        log.trace("");
        // Adds this attempt's duration to the one already stored, e.g. a stored 1200 plus a
        // current 300 is written as the string 1500.
        long lastDur = sessionSettings.getDuration();
        log.trace("duration:{}, lastDur:{}", getDuration(), lastDur);
        sessionSettings.setDuration(String.valueOf(lastDur + getDuration()));
        sessionSettings.setStartTime(Long.toString(getStartTime()));
        sessionSettings.setEndTime(Long.toString(getEndTime()));
        // Source fields come from the first server; with no servers only the duration and times
        // are recorded.
        if (serverList != null && serverList.size() > 0) {
            sessionSettings.setSrsCode(String.valueOf(AppInfo.fromCode(serverList.get(0).getMacOs()).code));
            sessionSettings.setUid(serverList.get(0).getMacUid());
            sessionSettings.setTag(serverList.get(0).getTag());

            if (category == Integer.valueOf(8) || category == Integer.valueOf(10)) {
                sessionSettings.setSrsType(ConnTypes.SrsType.SRS_TYPE_SOS);
            } else {
                sessionSettings.setSrsType(ConnTypes.SrsType.SRS_TYPE_GENERIC);
            }

            String macIp = null;
            String macAddr = null;
            String pubIp = null;
            // Every server is scanned: a type-2 server that is not a local relay gives its mac
            // address, or its IP when it has no address, and the last non-empty public IP wins.
            for (ServerBean bean : serverList) {
                if (bean.getMacWorkType() == 2 && !bean.isLocalRelay()) {
                    if (!TextUtils.isEmpty(bean.getMacAddr())) {
                        macAddr = bean.getMacAddr();
                    } else if (!TextUtils.isEmpty(bean.getMacIP())) {
                        macIp = bean.getMacIP();
                    }
                }

                if (!TextUtils.isEmpty(bean.getPublicIp())) {
                    pubIp = bean.getPublicIp();
                }

            }

            // A mac address from any server outranks an IP and is passed through
            // HostnameUtils.normalize first; the host stays unset when neither was found.
            if (!TextUtils.isEmpty(macAddr)) {
                sessionSettings.setHost(HostnameUtils.normalize(macAddr));
            } else if (!TextUtils.isEmpty(macIp)) {
                sessionSettings.setHost(macIp);
            }

            sessionSettings.setPublicIp(pubIp);
        }
    }

    @Override
    protected void fillTrackingError(SessionSettings sessionSettings, SessionBuilder.ErrorCode ec) {
        log.trace("");
        // Cancelled builds and builds without an error produce no report, and neither does an
        // error code that carries no tracking result.
        if (ec == null ||
                SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL == ec ||
                SessionBuilder.ErrorCode.ERROR_NONE == ec) {
            log.warn("ConnStateShareToken skip tracking, no match error type:{}", ec);
            return;
        }
        SessionSettings.TrackingCode trackingCode = ec.resultCode;
        if (trackingCode == null) {
            log.warn("ConnStateShareToken tracking exception: can't get tracking code from {}", ec);
            return;
        } else {
            sessionSettings.setResult(trackingCode);
        }

        // The session id field carries the discovery error code, or an empty string; if no query
        // was ever started, tokenQuery is null and the NullPointerException is swallowed, leaving
        // the field as it was.
        try {
            DiscoveryErrorInfo errorInfo = tokenQuery.getTask().getErrorInfo();
            sessionSettings.setSessionId(errorInfo != null ? String.valueOf(errorInfo.getCode()) : "");
        } catch (Exception ignored) {
        }

        // Unlike fillTracking, this method sends the report itself.
        new TrackingReporter().report(TrackingHub.CasTrackingManager.getInstance(), sessionSettings);
    }

    @Override
    protected void fillTrackingConnected(SessionSettings sessionSettings, ServerBean serverBean) {
        log.trace("");
    }

    @Override
    public void connect(SessionBuildContext context) {
        log.trace("");

        boolean isSupportMultiSession;

        ServerBean serverBean = context.getServerBean();

        boolean isMultiSessionEnabled = isMultiSessionEnabled();
        // 2097152L: multi-session capability flag of the server
        boolean hasCap = serverBean.hasFeature(2097152L) ||
                Integer.valueOf(10).equals(category) || Integer.valueOf(8).equals(category);
        // Multi-session needs the team feature flag and also the server capability bit or an SOS
        // category 8 or 10, e.g. category 8 with the SOS flag on is multi-session even when the
        // server mask lacks the bit.
        isSupportMultiSession = isMultiSessionEnabled && hasCap;

        context.getConnectOption().setMultiSession(isSupportMultiSession);


        // A retry re-enters through this public method, so the multi-session choice is recomputed
        // before every request.
        connect(context, serverBean);
    }

    private void connect(SessionBuildContext context, ServerBean serverBean) {
        log.trace("+");

        ServiceTokenTask task;

        // Each pass calls start; only the pass that does not retry calls stop, with the final
        // outcome.
        start(context);

        // Read back from the connect option, so the request follows the value the public connect
        // stored.
        boolean mulSess = context.getConnectOption().isMultiSession();
        log.info("ConnStateShareToken isSupportMultiSession:{}, cap:{}", mulSess, serverBean.getFeatureMask());

        SessionConfig sessionConfig = context.getSessionConfig();

        // default session type
        String sessionType = "remote";

        if (sessionConfig != null) {
            sessionType = sessionConfig.sessionType.getTypeString();

        }

        // Without multi-session the request carries a null session type name, whatever the session
        // config says.
        if (!mulSess) {
            sessionType = null;
        }

        final Integer requestCategory;

        // Picks the key and category for this request from the retry state; the follow-up branches
        // move the state to its DONE value before the request runs.
        switch (retryStatus) {
            case RETRY_NONE:
                // Category 4 requests are keyed by the mac UID; any other category, including
                // null, uses the server's shared token.
                if (category != null && category == 4) {
                    requestCategory = category;
                    String macUid = serverBean.getMacUid();
                    task = new ServiceTokenTask.Builder(context.getAppContext().getFulongContext(), macUid).setCategory(category).setSessionTypeName(sessionType).build();
                } else {
                    requestCategory = category;
                    String sharedToken = serverBean.getSharedToken();
                    task = new ServiceTokenTask.Builder(context.getAppContext().getFulongContext(), sharedToken).setCategory(category).setSessionTypeName(sessionType).build();
                }
                break;
            // Follow-up after a 17 answer to a first category-3 request: ask again by mac UID as
            // category 4.
            case RETRY_UUID_NEED:
                requestCategory = 4;
                String macUid = serverBean.getMacUid();
                task = new ServiceTokenTask.Builder(context.getAppContext().getFulongContext(), macUid).setCategory(Integer.valueOf(4)).setSessionTypeName(sessionType).build();
                setRetryStatus(RetryStatus.RETRY_UUID_DONE);
                break;
            // Follow-up once a new shared token has been stored on the server bean: ask by that
            // token as category 3.
            case RETRY_TOKEN_NEED:
                requestCategory = 3;
                String sharedToken = serverBean.getSharedToken();
                task = new ServiceTokenTask.Builder(context.getAppContext().getFulongContext(), sharedToken).setCategory(Integer.valueOf(3)).setSessionTypeName(sessionType).build();
                setRetryStatus(RetryStatus.RETRY_TOKEN_DONE);
                break;
            // Reached when connect runs with the state already at UUID_DONE or TOKEN_DONE, e.g. a
            // second connect on the same builder; no request is sent and the attempt stops as
            // failed.
            default:
                log.warn("ConnStateShareToken Invalid RETRY_STATUS:{}", retryStatus);
                context.setError(SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_EXCEPTION, null);
                requestCategory = category;
                task = null;
                break;
        }

        boolean success;
        boolean queryCancel = false;
        if (task != null) {
            gatewayRelay = false;
            // The interrupt check and the creation and start of the query run under the context's
            // monitor, so other code that locks the same context never sees them half done.
            synchronized (context) {
                //Thread.interrupted() clear when return true
                if (Thread.currentThread().isInterrupted()) {
                    log.error("ConnStateShareToken had already interrupted");
                    queryCancel = true;
                } else {
                    tokenQuery = new TokenQuery(task);
                    tokenQuery.start();
                }
            }
            int queryResult = 0;
            if (tokenQuery != null) {
                try {
                    // Blocks until the query finishes and returns its result code, which
                    // handleServiceResponse then maps to an outcome.
                    queryResult = tokenQuery.awaitResult();
                } catch (InterruptedException ex) {
                    log.error("ConnStateShareToken doQueryServiceToken InterruptedException:\n", ex);
                    // Restores the interrupt flag that the exception cleared, so callers up the
                    // stack still see the cancellation.
                    Thread.currentThread().interrupt();
                    queryCancel = true;
                }
            }
            if (!queryCancel) {
                success = handleServiceResponse(context, serverBean, task, queryResult, true);
            } else {
                // Calls reset, which cancels the query unless the builder is idle. It also sets
                // the state to TOKEN_DONE, so the retry switch below stops instead of retrying.
                reset();
                setRetryStatus(RetryStatus.RETRY_TOKEN_DONE);
                context.setError(SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_CANCEL, null);
                success = false;
            }
        } else {
            success = false;
        }

        // Session control is kept from category-3 requests, whether or not they succeeded, as long
        // as the task parsed a token body.
        if (task != null && Integer.valueOf(3).equals(requestCategory)) {
            FulongServiceTokenJson serviceTokenJson = task.getTokenJson();
            if (serviceTokenJson != null) {
                sessionControl = serviceTokenJson.getSessionControl();
            }
        }

        if (success) {
            stop(context, true);
        } else {
            // A NEED state means handleServiceResponse asked for a follow-up: the builder is
            // marked idle and connect runs again on this thread. Any other state ends the attempt
            // as failed.
            switch (retryStatus) {
                case RETRY_UUID_NEED:
                case RETRY_TOKEN_NEED:
                    setIdle(true);
                    connect(context);
                    break;
                default:
                    stop(context, false);
                    break;
            }
        }
        log.trace("-");
    }

    /**
     * Maps the query result code to an error on the context or, for code 2, to a filled serverList
     * and an updated serverBean, returning true only on full success. It can also move retryStatus
     * to a NEED state, which connect turns into another request. With inThread false it only
     * records the gateway-relay flag and returns false; the call in connect passes true.
     */
    private boolean handleServiceResponse(SessionBuildContext context, ServerBean serverBean, FulongTask queryTask,
                                          int queryResult, boolean inThread) {
        FulongCommandJson commandJson = null;
        boolean result = false;

        FulongResponse commandResult = queryTask.getResponse();
        if (commandResult != null) {
            commandJson = commandResult.getCommandJson();
        }
        // Accumulates rather than assigns, so a response that marks gateway relay keeps the flag
        // on until connect clears it for the next request.
        gatewayRelay |= commandJson != null && commandJson.isGatewayRelay();


        if (inThread) {
            CommandQueue commandQueue = CommandQueue.getInstance();
            DiscoveryErrorInfo errorInfo = queryTask.getErrorInfo();
            String errorMessage = errorInfo == null ? "" : errorInfo.getMessage();

            // Labelled so the breaks inside the nested retry switch can leave this outer switch;
            // plain breaks elsewhere in case 2 already leave it. Either way, the command queue
            // update after the switch still runs.
            queryResultSwitch:
            switch (queryResult) {
                case 7:
                    context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_TIMEOUT, errorMessage);
                    break;
                case 14:
                    context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_NEED_REFRESH, errorMessage);
                    break;
                // For category 3 on the first request this is not an error but the cue to retry by
                // UID; after any retry, or for other categories, it fails the build.
                case 17:
                    if (category != null) {
                        switch (category) {
                            case 3:
                                if (RetryStatus.RETRY_NONE == retryStatus) {
                                    setRetryStatus(RetryStatus.RETRY_UUID_NEED);
                                } else {
                                    context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_UNKNOWN_JSON, errorMessage);
                                }
                                break;
                            case 8:
                            case 10:
                                context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_INVALID_TOKEN, errorMessage);
                                break;
                            default:
                                context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_UNKNOWN_JSON, errorMessage);
                                break;
                        }
                    } else {
                        context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_UNKNOWN_JSON, errorMessage);
                    }
                    break;
                case 18:
                    context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_UNKNOWN_JSON, errorMessage);
                    break;
                // No error is set and the result stays false, so connect stops the attempt as
                // failed.
                case 1:
                    break;

                case 6:
                    context.setError(SessionBuilder.ErrorCode.ERROR_PROXY_NEED_AUTH, errorMessage);
                    break;
                // Successful token response; a null token body leaves the result false without
                // setting an error.
                case 2:

                    FulongServiceTokenJson tokenResponse = ((ServiceTokenTask) queryTask).getTokenJson();
                    if (tokenResponse != null) {
                        FulongServiceTokenJson.FulongTokenInfoJson infoJson = tokenResponse.getInfo();
                        // This local category is the one the server reports and shadows the field;
                        // this.category below is the requested one.
                        Integer category = tokenResponse.getCategory();

                        log.trace("category:{}, name:{}",
                                tokenResponse.getCategory(),
                                infoJson != null ? infoJson.getName() : "");

                        try {
                            // On an exception serverList is cleared and the build fails.
                            serverList = convertToServerList(tokenResponse, context.getAppContext().getFulongContext(), serverBean);
                        } catch (Exception e) {
                            log.error("ServiceResponse convertToServerList exception:\n", e);
                            serverList = null;
                            context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_UNKNOWN, errorMessage);
                            break;


                        }
                        // With gateway relay on, every type-2 server is redirected to the host and
                        // port of the Fulong context's server URL. A URL without an explicit port
                        // reports -1, so the scheme's default port is used, e.g. 443 for https.
                        FulongRelayInfoJson.FulongRelayJson commandRelay = tokenResponse.getServer().getRelayInterface();
                        if (gatewayRelay && commandRelay != null) {
                            for (ServerBean bean : serverList) {
                                if (bean.getMacWorkType() == 2) {
                                    URL url = context.getAppContext().getFulongContext().getServerUrl();
                                    log.trace("commandRelay URL:{}", url);
                                    if (url != null) {
                                        try {
                                            // The IP is cleared and then set to the host; an
                                            // IllegalArgumentException from setMacIP is logged,
                                            // and the address and port are still replaced.
                                            bean.setMacIP(null);
                                            bean.setMacIP(url.getHost());
                                        } catch (IllegalArgumentException iae) {
                                            log.error("Exception:\n", iae);
                                        }
                                        bean.setMacAddr(url.getHost());
                                        bean.setMacPort(-1 == url.getPort() ? url.getDefaultPort() : url.getPort());
                                    } else {
                                        log.warn("Url NullPointerException");
                                    }
                                }
                            }
                        }

                        context.getConnectOption().setGatewayRelay(gatewayRelay);

                        // The shared token of the first parsed server decides whether a follow-up
                        // request by token is needed.
                        String newSharedToken = "";
                        if (serverList != null && serverList.size() > 0) {
                            newSharedToken = serverList.get(0).getSharedToken();
                        }

                        // On the first request, a bean without a shared token that receives one
                        // stores it and asks for a token request. After a UID request, the bean
                        // must already hold a token and the response must bring a different one,
                        // otherwise the build fails. The labelled breaks skip the rest of the
                        // case, with result false.
                        switch (retryStatus) {
                            case RETRY_NONE:
                                if (!TextUtils.isEmpty(newSharedToken) && TextUtils.isEmpty(serverBean.getSharedToken())) {
                                    serverBean.setSharedToken(newSharedToken);
                                    setRetryStatus(RetryStatus.RETRY_TOKEN_NEED);
                                    break queryResultSwitch;
                                }
                                break;
                            case RETRY_UUID_DONE:
                                //need share token first
                                if (!TextUtils.isEmpty(serverBean.getSharedToken())) {
                                    if (!TextUtils.isEmpty(newSharedToken) && !serverBean.getSharedToken().equals(newSharedToken)) {
                                        serverBean.setSharedToken(newSharedToken);
                                        setRetryStatus(RetryStatus.RETRY_TOKEN_NEED);
                                    } else {
                                        context.setError(SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_EXCEPTION, errorMessage);
                                    }
                                } else {
                                    context.setError(SessionBuilder.ErrorCode.ERROR_CONNECT_BUILDER_EXCEPTION, errorMessage);
                                }
                                break queryResultSwitch;
                            default:
                                break;
                        }

                        // Reached only when no follow-up was requested, so a response that
                        // triggers one leaves the bean's credential and category as they were.
                        if (infoJson != null) {
                            serverBean.setSharedCredential(infoJson.getCredential());
                        }

                        // A category that differs from the requested one is only logged; the bean
                        // takes the server's value.
                        if (category != null) {
                            serverBean.setCategory(category);
                            if (!ObjectEquality.areEqual(category, this.category)) {
                                log.trace("ConnStateShareToken inconsistent category {} expect {}", category, this.category);
                            }
                        }


                        // For categories 8 and 10, multi-session is decided again from the
                        // returned server's capability bit, replacing the choice made before the
                        // request.
                        if (serverList != null && serverList.size() > 0) {
                            if (this.category == Integer.valueOf(8) || this.category == Integer.valueOf(10)) {
                                boolean isMultiSessionEnabled = isMultiSessionEnabled();
                                boolean hasCapability = serverList.get(0).hasFeature(2097152L);
                                boolean isSupportMultiSession = isMultiSessionEnabled && hasCapability;

                                context.getConnectOption().setMultiSession(isSupportMultiSession);
                            }

                            if (this.category == Integer.valueOf(8) ||
                                    this.category == Integer.valueOf(10)) {
                                // The source's OS code picks the touch mode: 0 and 1 give viewer
                                // mode and 2 gives multitouch; other codes leave the mode as it
                                // is.
                                int appCode = serverList.get(0).getMacOs();

                                switch (appCode) {
                                    case 0:
                                    case 1:
                                        serverBean.setTouchMode(SessionEventHandler.TouchMode.VIEWER_MODE);
                                        break;
                                    case 2:
                                        serverBean.setTouchMode(SessionEventHandler.TouchMode.MULTITOUCH_MODE);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            SessionBuilder2.applyServerSettings(serverList, serverBean);

                            // Every successful response with servers marks the handshake as
                            // required, even when a permission check below then fails.
                            SessionConfig sessionConfig = context.getSessionConfig();
                            if (sessionConfig != null) {
                                sessionConfig.setHandshakeRequired(true);
                            }

                            // File-transfer and chat sessions also need the matching feature on
                            // the first server; without it the build fails with a permission error
                            // and result stays false.
                            if (sessionConfig != null && Session.SESSION_TYPE.FILE_TRANSFER == sessionConfig.sessionType) {
                                if (!serverList.get(0).isFeatureOne()) {
                                    context.setError(SessionBuilder.ErrorCode.ERROR_FEAT_NO_ACCESS_PERMISSION_FILETRANSFER, errorMessage);
                                    break;
                                }
                            } else if (sessionConfig != null && Session.SESSION_TYPE.CHAT == sessionConfig.sessionType) {
                                if (!serverList.get(0).isFeatureTwo()) {
                                    context.setError(SessionBuilder.ErrorCode.ERROR_FEAT_NO_ACCESS_PERMISSION_CHAT, errorMessage);
                                    break;
                                }

                            }
                            result = true;

                        } else {
                            // A response with no servers is treated as an unknown failure.
                            context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_UNKNOWN, errorMessage);
                            break;
                        }

                    }
                    break;
                case 3:
                    context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_AUTH_FAILED, errorMessage);
                    break;
                default:
                    context.setError(SessionBuilder.ErrorCode.ERROR_FULONG_UNKNOWN, errorMessage);
                    break;
            }
            // The shared command queue gets the message and the task status after every handled
            // response, success or failure.
            commandQueue.setError(errorMessage);
            commandQueue.setStatus(queryTask.getStatus());
        }
        return result;
    }

    @Override
    public void reset() {
        log.trace("+, isIdle:{}", getIdle());
        // The query is cancelled only when the builder is not idle; the retry state and server
        // list are left as they are.
        if (!getIdle()) {
            if (tokenQuery != null) {
                tokenQuery.cancel();
            }
        }
        log.trace("-");
    }

    /**
     * Reads the multi-session switch from the team feature sets held by AnalyticsTracker. It
     * defaults to false when a team, its feature set or the flag is absent, or when reading
     * throws.
     */
    private boolean isMultiSessionEnabled() {
        boolean isMultiSessionEnabled = false;
        try {
            // SOS categories 8 and 10 check the SOS flag of the business team and then the support
            // team, and the first true wins, e.g. business unset and support true gives true.
            if (Integer.valueOf(8).equals(category) || Integer.valueOf(10).equals(category)) {
                String[] teamsId = new String[]{"business_team", "support_team"};
                for (String teamId : teamsId) {
                    FulongFeaturesJson.FulongFeatureSetJson featureSet = null;
                    FulongFeaturesJson.FulongTeamJson teamJson = AnalyticsTracker.getInstance().getTeam(teamId);
                    if (teamJson != null) {
                        featureSet = teamJson.getFeatureSet();
                    }
                    if (featureSet != null && featureSet.isEnableSosMultiSession() != null) {
                        isMultiSessionEnabled = featureSet.isEnableSosMultiSession();
                        if (isMultiSessionEnabled) {
                            break;
                        }
                    }
                }
            } else {
                // Other categories look only at the business team's general multi-session flag.
                FulongFeaturesJson.FulongFeatureSetJson featureSet = null;
                FulongFeaturesJson.FulongTeamJson teamJson = AnalyticsTracker.getInstance().getTeam("business_team");
                if (teamJson != null) {
                    featureSet = teamJson.getFeatureSet();
                }
                if (featureSet != null && featureSet.isEnableMultiSession() != null) {
                    isMultiSessionEnabled = featureSet.isEnableMultiSession();
                }
            }
        } catch (Exception e) {
            log.warn("ConnStateShareToken get user feature set exception:\n", e);
        }
        return isMultiSessionEnabled;
    }

    /**
     * Returns null for a null response; otherwise ServerUtils.toServerBeans does the conversion
     * from a template bean built here. The template is a clone of sharedBean, so the setters below
     * change the clone and not the caller's bean. If the response has no info or sharedBean is
     * null, the template is null.
     */
    public static List<ServerBean> convertToServerList(FulongServiceTokenJson serviceTokenJson, ApiConfig apiConfig, ServerBean sharedBean) {
        if (serviceTokenJson == null) {
            return null;
        }
        ServerBean bean = null;
        FulongServiceTokenJson.FulongTokenInfoJson infoJson = serviceTokenJson.getInfo();
        FulongServerJson serverJson = serviceTokenJson.getServer();

        if (infoJson != null && sharedBean != null) {
            bean = (ServerBean) sharedBean.clone();
            int category = bean.getCategory();
            // Branches on the category already stored on the bean, not on the one in the response.
            switch (category) {
                // A category-0 bean answered by a category-4 response that names both a share
                // token and an spid becomes category 3 and takes the credential.
                case 0:
                    if (serviceTokenJson.getCategory() == Integer.valueOf(4)) {
                        String gwUid = serverJson.getShareToken();
                        String hostName = serverJson.getSpid();
                        if (!TextUtils.isEmpty(gwUid) && !TextUtils.isEmpty(hostName)) {
                            bean.setCategory(3);
                            if (!TextUtils.isEmpty(infoJson.getCredential())) {
                                bean.setSharedCredential(infoJson.getCredential());
                            }
                        }
                    }
                    break;

                // Categories 8 to 10 first take the info host name as shared spid and then run the
                // category-3 steps below.
                case 8:
                case 9:
                case 10:
                    if (!TextUtils.isEmpty(infoJson.getHostName())) {
                        bean.setSharedSpid(infoJson.getHostName());
                    }
                    // fall through
                case 3:
                    if (!TextUtils.isEmpty(infoJson.getCredential())) {
                        bean.setSharedCredential(infoJson.getCredential());
                    }
                    // The response token replaces the shared token except on category-4 responses
                    // or when the token is empty.
                    if (serviceTokenJson.getCategory() != Integer.valueOf(4) &&
                            !TextUtils.isEmpty(serviceTokenJson.getToken())) {
                        bean.setSharedToken(serviceTokenJson.getToken());
                    }
                    break;
                // Other categories pass the cloned bean through unchanged as the template.
                default:
                    break;
            }
        }

        return ServerUtils.toServerBeans(serverJson, apiConfig, bean);
    }

}
