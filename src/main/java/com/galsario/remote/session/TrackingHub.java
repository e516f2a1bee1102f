package com.galsario.remote.session;

import com.galsario.remote.analytics.EventBuilder;
import com.galsario.remote.analytics.upload.EventUploader;
import com.galsario.remote.tracking.SessionSettings;
import com.galsario.remote.tracking.TrackingEntry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's usage statistics.
 */
public class TrackingHub {

    /**
     * Collects usage-statistics events and sends them, in one body, to the tracking service when
     * flushed. Without a tracking address or an event builder, flushing keeps the events.
     */
    public static class CasTrackingManager {

        /**
         * Makes the statistics record of a session from the record of the attempt that opened it.
         */
        public static class CasTrackingFactory {
            public static TrackingEntry create(SessionSettings connection) {
                return new TrackingEntry(connection);
            }
        }

        private static final Logger LOG = LoggerFactory.getLogger("ST-Tracking");
        /**
         * Older events are dropped beyond this many.
         */
        private static final int MAX_PENDING = 100;
        private static CasTrackingManager instance;

        private final List<Map<String, Object>> pending = new ArrayList<>();
        private boolean debug;
        private boolean proxyEnabled;
        private String proxyUser;
        private String proxyPassword;
        private URL url;
        private EventBuilder eventBuilder;

        public static synchronized CasTrackingManager getInstance() {
            if (instance == null) {
                instance = new CasTrackingManager();
            }
            return instance;
        }

        public synchronized void setDebug(boolean debug) {
            this.debug = debug;
        }

        /**
         * With the proxy enabled, the credentials answer a proxy that asks for them.
         */
        public synchronized void setProxy(boolean enabled, String user, String password) {
            this.proxyEnabled = enabled;
            this.proxyUser = user;
            this.proxyPassword = password;
        }

        /**
         * An address that cannot be read leaves the events unsent.
         */
        public synchronized void setUrl(String address) {
            try {
                this.url = address == null || address.isEmpty() ? null : new URL(address);
            } catch (MalformedURLException e) {
                LOG.warn("bad tracking address {}", address);
                this.url = null;
            }
        }

        public synchronized void setEventBuilder(EventBuilder builder) {
            this.eventBuilder = builder;
        }

        public void trackLogin() {
            record("login", new LinkedHashMap<String, String>());
        }

        public void trackServerList() {
            record("server_list", new LinkedHashMap<String, String>());
        }

        public synchronized void record(String event, Map<String, String> values) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("event", event);
            entry.put("time", System.currentTimeMillis());
            entry.put("data", values);
            if (debug) {
                LOG.debug("tracking {}", entry);
            }
            pending.add(entry);
            if (pending.size() > MAX_PENDING) {
                pending.remove(0);
            }
        }

        /**
         * Sends the events collected so far.
         */
        public synchronized void flush() {
            if (pending.isEmpty() || url == null || eventBuilder == null) {
                return;
            }
            String body = eventBuilder.build(new ArrayList<>(pending));
            pending.clear();
            EventUploader.upload(url, body, proxyEnabled ? proxyUser : null, proxyEnabled ? proxyPassword : null);
        }
    }
}
