package com.galsario.fulong.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs HTTP requests as tasks on the shared executor, with the timeouts, proxy and certificate trust of
 * one client. A server certificate the system does not trust is accepted only after the user accepted
 * it; the refused chain is kept so it can be shown.
 */
public abstract class HttpClientBase {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");
    private static volatile Executor executor;
    private static ExecutorService fallbackExecutor;
    /** Certificates the user accepted, by the server URL they were accepted for. */
    private static final Map<String, X509Certificate> acceptedCertificates = new ConcurrentHashMap<>();

    private TaskFactory taskFactory;
    private int connectTimeout = 15000;
    private int readTimeout = 15000;
    private boolean useSystemProxy;
    private PasswordAuthentication proxyAuthentication;
    private volatile X509Certificate[] refusedChain;

    public interface TaskFactory {
        Runnable create(int taskId, HttpRequest request, Listener l);
    }

    public interface Listener {
        /** Returns true to send the whole request again. */
        boolean onResult(int taskId, HttpResult result);

        void onRedirect(String host, int port);
    }

    public interface ResultHandler {
        boolean handleResult(int requestCode, HttpResult httpResult);

        void signRequest(String host, int port);
    }

    public enum ResultCode {
        HTTP_RESULT_UNKNOWN,
        HTTP_RESULT_SUCC,
        HTTP_RESULT_FAILED,
        HTTP_RESULT_PROXY,
        HTTP_RESULT_TIMEOUT,
        HTTP_RESULT_CERT_UNTRUST,
        HTTP_RESULT_CERT_INVALID,
        HTTP_RESULT_CERT_EXPIRED,
        HTTP_RESULT_SSL_PROTOCOL_ERROR,
        HTTP_RESULT_SSL_HANDSHAKE_ERROR
    }

    /**
     * One answer. The body is read in full when the result is built, because the connection closes after
     * the listener returns.
     */
    public static class HttpResult {
        private HttpRequest request;
        private final Map<String, String> headers = new HashMap<>();
        private ResultCode resultCode = ResultCode.HTTP_RESULT_UNKNOWN;
        private int httpCode = -1;
        private String message;
        private String content;

        public static HttpResultBuilder builder() {
            return new HttpResultBuilder();
        }

        public HttpRequest getRequest() {
            return request;
        }

        public String getHeader(String name) {
            return headers.get(name);
        }

        public ResultCode getResultCode() {
            return resultCode;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public String getMessage() {
            return message;
        }

        public String getContent() {
            return content;
        }

        public static class HttpResultBuilder {
            private final HttpResult result = new HttpResult();
            private InputStream stream;

            public HttpResultBuilder setRequest(HttpRequest request) {
                result.request = request;
                return this;
            }

            public HttpResultBuilder addHeader(String name, String value) {
                if (value != null) {
                    result.headers.put(name, value);
                }
                return this;
            }

            public HttpResultBuilder setResultCode(ResultCode code) {
                result.resultCode = code;
                return this;
            }

            public HttpResultBuilder setHttpCode(int httpCode) {
                result.httpCode = httpCode;
                return this;
            }

            public HttpResultBuilder setMessage(String message) {
                result.message = message;
                return this;
            }

            public HttpResultBuilder setStream(InputStream stream) {
                this.stream = stream;
                return this;
            }

            public HttpResult build() {
                if (stream != null && result.content == null) {
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = stream.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                        result.content = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        logger.error("read response failed:\n", e);
                        result.resultCode = ResultCode.HTTP_RESULT_FAILED;
                        result.message = e.getMessage();
                    }
                }
                return result;
            }
        }
    }

    public static void setExecutor(Executor executor) {
        HttpClientBase.executor = executor;
    }

    public abstract void execute(int taskcode, HttpRequest request, Listener l);

    protected void submitTask(Runnable task) {
        Executor e = executor;
        if (e == null) {
            synchronized (HttpClientBase.class) {
                if (fallbackExecutor == null) {
                    fallbackExecutor = Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "fulong-http");
                        t.setDaemon(true);
                        return t;
                    });
                }
                e = fallbackExecutor;
            }
        }
        e.execute(task);
    }

    public void setTaskFactory(TaskFactory taskFactory) {
        this.taskFactory = taskFactory;
    }

    public TaskFactory getTaskFactory() {
        return taskFactory;
    }

    protected boolean isLogApi() {
        return logger.isInfoEnabled();
    }

    protected boolean isLogExceptions() {
        return true;
    }

    protected boolean isLogRequest() {
        return logger.isDebugEnabled();
    }

    protected boolean isLogRequestBody() {
        return logger.isTraceEnabled();
    }

    protected boolean isLogHeaders() {
        return logger.isTraceEnabled();
    }

    protected boolean isLogResponse() {
        return logger.isDebugEnabled();
    }

    public void setUseSystemProxy(boolean useSystemProxy) {
        this.useSystemProxy = useSystemProxy;
    }

    protected boolean isUseSystemProxy() {
        return useSystemProxy;
    }

    public void setProxyAuthentication(PasswordAuthentication proxyAuthentication) {
        this.proxyAuthentication = proxyAuthentication;
    }

    protected PasswordAuthentication getProxyAuthentication() {
        return proxyAuthentication;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    protected int getConnectTimeout() {
        return connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    protected int getReadTimeout() {
        return readTimeout;
    }

    /** Host names are always checked; an accepted certificate only settles the chain. */
    protected boolean isTrustAllHostnames() {
        return false;
    }

    public static void acceptCertificate(String serverUrl, X509Certificate certificate) {
        acceptedCertificates.put(serverUrl, certificate);
    }

    /** The chain the last refused handshake of this client presented, or null. */
    public X509Certificate[] getRefusedChain() {
        return refusedChain;
    }

    protected SSLSocketFactory getSocketFactory() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            final X509TrustManager system = (X509TrustManager) factory.getTrustManagers()[0];
            X509TrustManager trust = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    system.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        system.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        if (chain == null || chain.length == 0 || !acceptedCertificates.containsValue(chain[0])) {
                            refusedChain = chain;
                            throw e;
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return system.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trust}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("TLS unavailable", e);
        }
    }
}
