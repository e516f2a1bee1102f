package com.galsario.fulong.http;

import com.galsario.fulong.AppContext;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.security.BasicAuthEncoder;

import com.galsario.fulong.json.FulongCustomHttpHeader;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.ssl.ProtocolRestrictingSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each HttpRequest as a task submitted through the base class. Results, retries and redirects
 * are reported back through the Listener.
 */
public class HttpClient extends HttpClientBase {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");
    private static final long WAIT_TIME_AFTER_FAILURE = 5000L; // 5s
    private static final String HTTP_PROXY_HOSTNAME = "http.proxyHost";
    private static final String HTTP_PROXY_PORT = "http.proxyPort";

    /**
     * English day and month names with a fixed GMT zone give an HTTP-style date, for example "Tue,
     * 3 Jun 2008 11:05:30 GMT", whatever the device locale is.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    private HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public HttpClient() {
        setTaskFactory(new TaskFactory() {
            @Override
            public Runnable create(int taskId, HttpRequest request, Listener l) {
                return new RequestTask(taskId, request, l);
            }
        });
    }

    @Override
    public void execute(int taskcode, HttpRequest request, HttpClientBase.Listener l) {
        HttpClientBase.TaskFactory taskFactory = getTaskFactory();
        if (taskFactory == null) {
            logger.error("No task factory");
            return;
        }
        Runnable task = taskFactory.create(taskcode, request, l);
        submitTask(task);
    }

    /**
     * Walks the whole cause chain, and any type that matches overwrites the code. The deepest
     * matching cause therefore decides, and within one throwable the later, more specific check
     * wins. For example, a SocketException is first FAILED as an IOException, then TIMEOUT. A
     * CertificateExpiredException is first CERT_UNTRUST, then CERT_EXPIRED. A chain with no
     * IOException or certificate type stays UNKNOWN.
     */
    private ResultCode toResultCode(Throwable t) {
        ResultCode code = ResultCode.HTTP_RESULT_UNKNOWN;
        while (t != null) {
            if (t instanceof IOException) {
                code = ResultCode.HTTP_RESULT_FAILED;
                // check if we have authentication problem with proxy server
                if ("Failed to authenticate with proxy".equalsIgnoreCase(t.getMessage())) {
                    code = ResultCode.HTTP_RESULT_PROXY;
                }
            }
            if (t instanceof InterruptedIOException
                    || t instanceof UnknownHostException
                    || t instanceof SocketException) {
                code = ResultCode.HTTP_RESULT_TIMEOUT;
            }
            if (t instanceof SSLException
                    || t instanceof CertificateException
                    || t instanceof CertPathBuilderException
                    || t instanceof CertPathValidatorException
                    || t instanceof CertStoreException) {
                code = ResultCode.HTTP_RESULT_CERT_UNTRUST;
            }
            if (t instanceof CertificateNotYetValidException) {
                code = ResultCode.HTTP_RESULT_CERT_INVALID;
            }
            if (t instanceof CertificateExpiredException) {
                code = ResultCode.HTTP_RESULT_CERT_EXPIRED;
            }
            if (t instanceof SSLProtocolException) {
                code = ResultCode.HTTP_RESULT_SSL_PROTOCOL_ERROR;
            }
            if (t instanceof SSLHandshakeException) {
                code = ResultCode.HTTP_RESULT_SSL_HANDSHAKE_ERROR;
            }
            t = t.getCause();
        }
        return code;
    }

    protected class RequestTask implements Runnable {
        private final int taskId;
        private final HttpRequest request;
        private final Listener listener;

        public RequestTask(int taskId, HttpRequest request, Listener l) {
            this.taskId = taskId;
            this.request = request;
            this.listener = l;
        }

        /**
         * Repeats the whole request, including a fresh connection, for as long as the listener's
         * onResult returns true. Each retry waits WAIT_TIME_AFTER_FAILURE first.
         */
        @Override
        public void run() {
            boolean retry = false;
            do {
                InputStream inputStream = null;
                HttpResult.HttpResultBuilder resultBuilder = HttpResult.builder().setRequest(request);
                ResultCode resultCode = ResultCode.HTTP_RESULT_UNKNOWN;
                int httpCode = -1;
                String message;
                HttpURLConnection connection = null;

                try {
                    logApiStart(request);
                    connection = openConnection();
                    if (connection != null) {
                        // The URL is read before getResponseCode, while it is still the requested
                        // one. After the response, getURL reflects any redirect that was followed.
                        URL urlPreRedirect = connection.getURL(); //get pre-redirect URL
                        httpCode = connection.getResponseCode();

                        // -1 means the response was not valid HTTP, so the result code stays
                        // UNKNOWN.
                        if (httpCode != -1)
                            resultCode = ResultCode.HTTP_RESULT_SUCC;

                        message = connection.getResponseMessage();

                        // A body stream is opened only for 200. For 503 the Retry-After header is
                        // passed on, so the listener can decide whether and when to retry.
                        switch (httpCode) {
                            case 200:
                                inputStream = connection.getInputStream();
                                break;
                            case 503:
                                resultBuilder.addHeader("Retry-After", connection.getHeaderField("Retry-After"));
                                break;
                        }
                        URL urlPostRedirect = connection.getURL(); //get post-redirect URL
                        if (listener != null) {
                            // Only a redirect to the same path on another host is reported, so the
                            // listener can switch host and port.
                            if (UrlUtils.isSamePathDifferentHost(urlPreRedirect, urlPostRedirect)) {
                                listener.onRedirect(urlPostRedirect.getHost(), urlPostRedirect.getPort());
                            }
                        }
                        resultBuilder.setResultCode(resultCode)
                                .setHttpCode(httpCode)
                                .setMessage(message)
                                .setStream(inputStream);
                    }
                } catch (Throwable t) {
                    if (isLogExceptions()) {
                        logger.error("Exception\n", t);
                    }
                    resultCode = toResultCode(t);
                    message = t.getMessage();
                    resultBuilder.setResultCode(resultCode)
                            .setMessage(message);
                } finally {
                    // The result is always built and delivered, including after an exception. An
                    // exception thrown by the listener is logged and does not end the task.
                    HttpResult result = resultBuilder.build();
                    logResponse(request, result);
                    logApiEnd(request, resultCode, httpCode);
                    try {
                        if (listener != null) {
                            retry = listener.onResult(taskId, result);
                        }
                    } catch (Exception e) {
                        retry = false;
                        logger.error("Exception\n", e);
                    }
                }

                // The stream is closed only after onResult returns. A listener must read the
                // content inside onResult, not keep the stream.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        logger.error("Exception\n", e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }

                sleepBeforeRetry(retry);

            } while (retry && !Thread.currentThread().isInterrupted());
        }

        private void sleepBeforeRetry(boolean retry) {
            if (retry) {
                try {
                    Thread.sleep(WAIT_TIME_AFTER_FAILURE);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    logger.warn("sleep was interrupted");
                }
            }
        }
        
        /**
         * Headers, timeouts and the SSL socket factory must all be set before getOutputStream or
         * getResponseCode connects, because they cannot be changed afterwards.
         */
        public HttpURLConnection openConnection() throws IOException {
            URL url = request.buildUrl();
            HttpRequest.HttpMethod method = request.getMethod();
            logRequest(method, url, request);

            HttpURLConnection connection = null;
            // see if we can use the system proxy
            if (isUseSystemProxy()) {

                String proxyHostName = System.getProperty(HTTP_PROXY_HOSTNAME);
                String proxyPortString = System.getProperty(HTTP_PROXY_PORT);
                int proxyPort = -1;
                // parse system proxy spec
                if (!UrlUtils.isEmpty(proxyHostName)) {
                    try {
                        proxyPort = Integer.parseInt(proxyPortString);
                    } catch (NumberFormatException err) {
                        logger.error("Parser system http.proxyPort:\n", err);
                    }
                }
                if (!UrlUtils.isEmpty(proxyHostName) && proxyPort > 0) {
                    // see if we have proxy authentication
                    PasswordAuthentication proxyAuthentication = getProxyAuthentication();
                    if (proxyAuthentication == null || UrlUtils.isEmpty(proxyAuthentication.getUserName())) {
                        Proxy systemProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                                proxyHostName, proxyPort));
                        connection = (HttpURLConnection) url.openConnection(systemProxy);
                    } else {
                        // an authenticated proxy is only used below SDK 26
                        if (AppContext.getInstance().getEnvironment().getSdkVersion() < 26) {
                            Proxy systemProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                                    proxyHostName, proxyPort));
                            connection = (HttpURLConnection) url.openConnection(systemProxy);
                            connection.setRequestProperty("Proxy-Authorization",
                                    BasicAuthEncoder.encode(proxyAuthentication
                                            .getUserName(), String.valueOf(proxyAuthentication
                                            .getPassword())));
                        }
                    }
                }
            }
            // This plain connection is used when there is no usable system proxy, and also when
            // the proxy needs credentials on SDK 26 or later.
            if (connection == null)
                connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method.toString());
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", request.getUserAgent());
            connection.setRequestProperty("Accept-Language", request.getLanguage2());
            synchronized (dateFormat) {
                connection.setRequestProperty("Date", dateFormat.format(new Date()));
            }
            if (request.getReferer() != null) {
                connection.setRequestProperty("Referer", request.getReferer());
            }
            if (!UrlUtils.isEmpty(request.getDevUuid())) {
                connection.setRequestProperty("X-SP-DevUUID", request.getDevUuid());
            }

            // Custom headers are set after the standard ones and can replace them, except
            // Authorization and Content-Type, which are set below and take precedence.
            FulongCustomHttpHeader customHeader = request.getCustomHeader();
            if (customHeader != null && customHeader.getKeyValueMap() != null) {
                for (Map.Entry<String, String> header: customHeader.getKeyValueMap().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // "From" carries the whole custom header map flattened onto one line.
                connection.setRequestProperty("From", customHeader.toSingleLineString());
            }

            if (request.getAuthorization() != null) {
                connection.setRequestProperty("Authorization", request.getAuthorization());
            }
            if (request.getContentType() != null) {
                connection.setRequestProperty("Content-Type", request.getContentType());
            }

            connection.setConnectTimeout(getConnectTimeout());
            connection.setReadTimeout(getReadTimeout());

            logRequestHeaders(method, connection, request);

            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection secureConnection = (HttpsURLConnection) connection;
                secureConnection.setSSLSocketFactory(new ProtocolRestrictingSocketFactory(
                        getSocketFactory()));
                if (!isTrustAllHostnames()) {
                    secureConnection.setHostnameVerifier(hostnameVerifier);
                }
            }

            // handle different http methods
            switch(method) {
                // Fixed-length streaming sends exactly data.length bytes without buffering the
                // body. Writing the body opens the connection.
                case PUT:
                case POST:
                {
                    byte[] data = request.getBodyBytes();
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(data.length);
                    connection.getOutputStream().write(data);
                    break;
                }
                case GET:
                    break;
                case DELETE:
                    break;
                // This is thrown inside openConnection, so run catches it and reports it through
                // toResultCode.
                default:
                    throw new IllegalArgumentException("Invalid http method:" + method);
            }
            return connection;
        }

    }

    private void logRequest(HttpRequest.HttpMethod method, URL url, HttpRequest request) {

        String logHeader = describeRequest(method, request);

        if (isLogRequest()) {
            logger.debug("request:{}@URL: {}", logHeader, url.toString());
        }
        if (isLogRequestBody()) {
            StringBuilder params = new StringBuilder();
            try {
                if (method == HttpRequest.HttpMethod.POST || method == HttpRequest.HttpMethod.PUT) {
                    params.append(new String(request.getBodyBytes()));
                }
                if (method == HttpRequest.HttpMethod.GET || method == HttpRequest.HttpMethod.DELETE) {
                    params.append(request.getQueryString());
                }
            } catch (Exception e) {
                logger.error("build request params error:{}", e.getMessage());
            }

            logger.debug("request:{}@Body: <{}>", logHeader, params.toString());
        }
    }

    /**
     * Credential header values are masked so they never reach the log.
     */
    private void logRequestHeaders(final HttpRequest.HttpMethod httpMethod, HttpURLConnection connection, HttpRequest request) {
        if (isLogHeaders()) {
            String logHeader = describeRequest(httpMethod, request);
            StringBuilder params = new StringBuilder();
            for(String key : connection.getRequestProperties().keySet()) {
                // credentials are masked
                if ("Authorization".equalsIgnoreCase(key) || "Proxy-Authorization".equalsIgnoreCase(key)) {
                    params.append(key).append(":").append("***");
                } else {
                    params.append(key).append(":").append(connection.getRequestProperty(key));
                }
            }
            logger.debug("request:{}@Headers: <{}>", logHeader, params.toString());
        }
    }
    /**
     * The request's hashCode ties together the start, header, response and end log lines of one
     * request.
     */
    private String describeRequest(HttpRequest.HttpMethod method, HttpRequest request) {
        // use method, class and tag in the log message
        String logHeader = method + ":" + request.hashCode();
        if (request instanceof ApiRequest) {
            logHeader += ":" + ((ApiRequest) request).getActionName();
        }
        return logHeader;
    }

    private void logApiStart(HttpRequest request) {
        if (isLogApi() && (request instanceof ApiRequest)) {
            logger.info("API:{}({})@{}+",
                    ((ApiRequest) request).getActionName(),((ApiRequest) request).getRequestCode(),
                    request.hashCode());
        }
    }

    private void logApiEnd(HttpRequest request, ResultCode resultCode, int httpCode) {
        if (isLogApi() && (request instanceof ApiRequest)) {
            logger.info("API:{}({})@{}-, result:{}({})",
                    ((ApiRequest) request).getActionName(), ((ApiRequest) request).getRequestCode(),
                    request.hashCode(), resultCode, httpCode);
        }
    }
    private void logResponse(HttpRequest request, HttpResult result) {
        if (!isLogResponse()) {
            return;
        }
        String proxyHost = System.getProperty(HTTP_PROXY_HOSTNAME);
        String proxyPort = System.getProperty(HTTP_PROXY_PORT);
        if (!UrlUtils.isEmpty(proxyHost)) {
            logger.debug("system proxy property, host:{}, port:{}", proxyHost, proxyPort);
        }
        String logHeader = describeRequest(request.getMethod(), request);
        int httpStatus = result.getHttpCode();
        String message = result.getMessage();
        String status = String.valueOf(result.getResultCode());
        String responseContent = result.getContent();

        String logMsg = "code:" + httpStatus
                + ", message:" + message
                + ", result:" + status
                + ", content:" + responseContent;

        logger.debug("request:{}@Response: <{}>", logHeader, logMsg);
    }
}
