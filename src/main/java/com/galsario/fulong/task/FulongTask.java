package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.NetworkState;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.http.HttpClient;
import com.galsario.fulong.http.HttpClientBase;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.response.FulongResponse;

import java.net.PasswordAuthentication;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One job on the cloud API: it sends its request (or several in turn), reads the answers and reports
 * once, with a status, to its listener. Status: 1 cancelled, 2 done, 3 refused (credentials, token or
 * permission), 6 the proxy wants credentials, 7 no network or timed out, 8 server busy (503), 9 other
 * HTTP or server error, 11 certificate expired, 12 certificate not trusted, 13 certificate not yet
 * valid, 14 token expired, 15 TLS failed, 17 not found, 18 unreadable answer, 20 two-step code needed.
 * Commands that come with an answer go to the config's command dispatcher.
 */
public abstract class FulongTask implements HttpClientBase.Listener, ApiRequest.ResultCallback {
    protected static final Logger LOG = LoggerFactory.getLogger("ST-Fulong");
    /** A 503 that names a Retry-After is sent again this many times. */
    private static final int BUSY_RETRIES = 2;

    public interface FulongRequestListener {
        void onResult(FulongTask task, int status, boolean finished);
    }

    private final ApiConfig config;
    private volatile FulongRequestListener listener;
    private volatile ApiRequest request;
    private volatile HttpClient client;
    private int readTimeout;
    private int writeTimeout;
    private volatile int status;
    private volatile DiscoveryErrorInfo errorInfo;
    private volatile FulongResponse response;
    private volatile Object answer;
    private int busyRetries;
    private final AtomicBoolean finished = new AtomicBoolean();

    protected FulongTask(ApiConfig config) {
        this.config = config;
    }

    /** The first request of this task. */
    protected abstract ApiRequest createRequest();

    /**
     * Reads a successful answer. Returns the next request of this task, or null when the task is done.
     * By default the answer's data is kept for getAnswer() and the task is done.
     */
    protected ApiRequest onSuccess(ApiRequest request, ApiResponse response) {
        answer = response.getResult();
        return null;
    }

    /** The data of the last successful answer, as the request's answer type. */
    @SuppressWarnings("unchecked")
    protected <T> T getAnswer() {
        return (T) answer;
    }

    /** A request whose failure does not fail the task; its answer still goes to onSuccess. */
    protected boolean isRequired(ApiRequest request) {
        return true;
    }

    public void setRequestListener(FulongRequestListener listener) {
        this.listener = listener;
    }

    public void execute() {
        send(createRequest());
    }

    /** Stops the task; its listener hears status 1 unless the task had already reported. */
    public void cancel() {
        finish(1, null);
    }

    public ApiConfig getConfig() {
        return config;
    }

    /** The request sent last. */
    public ApiRequest getRequest() {
        return request;
    }

    public int getStatus() {
        return status;
    }

    public DiscoveryErrorInfo getErrorInfo() {
        return errorInfo;
    }

    /** The envelope of the last answer. */
    public FulongResponse getResponse() {
        return response;
    }

    /** The chain of a server certificate that was not trusted (status 12), or null. */
    public X509Certificate[] getCertificates() {
        return client != null ? client.getRefusedChain() : null;
    }

    /** Trusts this certificate from now on for the server at this URL. */
    public void acceptCertificate(String serverUrl, X509Certificate certificate) {
        HttpClientBase.acceptCertificate(serverUrl, certificate);
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    protected void send(ApiRequest next) {
        if (finished.get()) {
            return;
        }
        request = next;
        next.setListener(this);
        HttpClient http = new HttpClient();
        int timeout = (int) config.getTimeout();
        http.setConnectTimeout(writeTimeout > 0 ? writeTimeout : (timeout > 0 ? timeout : 15000));
        http.setReadTimeout(readTimeout > 0 ? readTimeout : (timeout > 0 ? timeout : 15000));
        http.setUseSystemProxy(config.isProxyEnabled());
        if (config.getProxyUser() != null) {
            String password = config.getProxyPassword();
            http.setProxyAuthentication(new PasswordAuthentication(config.getProxyUser(),
                    password != null ? password.toCharArray() : new char[0]));
        }
        client = http;
        if (!NetworkState.getInstance().isConnected()) {
            // reported from the executor like any answer, never from inside execute()
            http.setTaskFactory((taskId, r, l) -> () -> finish(7, new DiscoveryErrorInfo(null, "network unavailable", null)));
        }
        http.execute(next.getRequestCode(), next, this);
    }

    @Override
    public boolean onResult(int taskId, HttpClientBase.HttpResult result) {
        return !finished.get() && request.handleResult(taskId, result);
    }

    @Override
    public void onRedirect(String host, int port) {
        LOG.info("{} moved to {}:{}", request.getActionName(), host, port);
        request.signRequest(host, port);
    }

    @Override
    public boolean onResult(int requestCode, ApiRequest sent, int result, ApiResponse answer) {
        HttpClientBase.HttpResult http = answer.getHttpResult();
        if (http.getHttpCode() == 503 && http.getHeader("Retry-After") != null && busyRetries < BUSY_RETRIES) {
            busyRetries++;
            LOG.info("{} busy, retry {} (Retry-After {})", sent.getActionName(), busyRetries, http.getHeader("Retry-After"));
            return true;
        }
        busyRetries = 0;
        FulongResponse envelope = answer.getEnvelope();
        if (envelope != null) {
            response = envelope;
            FulongCommandJson command = envelope.getCommandJson();
            if (command != null) {
                config.getCommandService().dispatch(command);
            }
        }
        if (result == 2 || !isRequired(sent)) {
            ApiRequest next;
            try {
                next = onSuccess(sent, answer);
            } catch (RuntimeException e) {
                LOG.error("read answer of {} failed:\n", sent.getActionName(), e);
                finish(18, new DiscoveryErrorInfo(null, e.getMessage(), null));
                return false;
            }
            if (next != null) {
                send(next);
            } else {
                finish(2, null);
            }
            return false;
        }
        finish(statusOf(http, answer), errorOf(http, answer));
        return false;
    }

    private static DiscoveryErrorInfo errorOf(HttpClientBase.HttpResult http, ApiResponse answer) {
        if (answer.getEnvelope() != null && answer.getEnvelope().getError() != null) {
            return answer.getEnvelope().getError();
        }
        Integer code = http.getHttpCode() > 0 ? http.getHttpCode() : null;
        return new DiscoveryErrorInfo(code, http.getMessage(), null);
    }

    private int statusOf(HttpClientBase.HttpResult http, ApiResponse answer) {
        switch (http.getResultCode()) {
            case HTTP_RESULT_SUCC:
                break;
            case HTTP_RESULT_PROXY:
                return 6;
            case HTTP_RESULT_FAILED:
            case HTTP_RESULT_TIMEOUT:
                return 7;
            case HTTP_RESULT_CERT_EXPIRED:
                return 11;
            case HTTP_RESULT_CERT_UNTRUST:
                return 12;
            case HTTP_RESULT_CERT_INVALID:
                return 13;
            case HTTP_RESULT_SSL_PROTOCOL_ERROR:
            case HTTP_RESULT_SSL_HANDSHAKE_ERROR:
                return 15;
            default:
                return 0;
        }
        switch (http.getHttpCode()) {
            case 200:
                break;
            case 401:
                return 3;
            case 404:
                return 17;
            case 407:
                return 6;
            case 503:
                return 8;
            default:
                return 9;
        }
        if (answer.isMalformed()) {
            return 18;
        }
        Integer code = answer.getEnvelope().getError().getCode();
        return statusOfError(code != null ? code : 0);
    }

    /** The status for an error code of the answer envelope. */
    protected int statusOfError(int code) {
        switch (code) {
            case FulongResponse.ERROR_TWO_STEP:
                return 20;
            case FulongResponse.ERROR_TOKEN_EXPIRED:
                return 14;
            case FulongResponse.ERROR_NOT_FOUND:
                return 17;
            default:
                return code / 10000 == 4 ? 3 : 9;
        }
    }

    protected void finish(int newStatus, DiscoveryErrorInfo error) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        status = newStatus;
        errorInfo = error;
        LOG.trace("{} finished, status:{}, error:{}", getClass().getSimpleName(), newStatus, error);
        FulongRequestListener l = listener;
        if (l != null) {
            l.onResult(this, newStatus, true);
        }
    }
}
