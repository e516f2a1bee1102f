package com.galsario.remote.analytics.upload;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts usage-statistics bodies to the tracking service on the tracking executor.
 */
public class EventUploader {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Tracking");
    private static final int TIMEOUT_MS = 15000;

    private static Executor executor;

    public static synchronized void setExecutor(Executor value) {
        executor = value;
    }

    /**
     * Sends the body as JSON; proxyUser/proxyPassword, when given, answer an authenticating proxy.
     * Without an executor nothing is sent.
     */
    public static void upload(final URL url, final String body, final String proxyUser, final String proxyPassword) {
        final Executor target;
        synchronized (EventUploader.class) {
            target = executor;
        }
        if (target == null) {
            LOG.warn("no executor, tracking events dropped");
            return;
        }
        target.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    if (proxyUser != null && proxyPassword != null) {
                        String credentials = proxyUser + ":" + proxyPassword;
                        connection.setRequestProperty("Proxy-Authorization", "Basic "
                                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    LOG.debug("tracking upload to {}: HTTP {}", url, connection.getResponseCode());
                } catch (IOException e) {
                    LOG.warn("tracking upload to {} failed: {}", url, e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
