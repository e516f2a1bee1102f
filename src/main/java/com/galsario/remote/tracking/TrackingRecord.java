package com.galsario.remote.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values of one usage-statistics event, in the order they were set.
 */
abstract class TrackingRecord {
    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * The kind of event, sent along with the values.
     */
    abstract String getEvent();

    final void put(String key, String value) {
        values.put(key, value);
    }

    final String get(String key) {
        return values.get(key);
    }

    final long getLong(String key) {
        try {
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    final synchronized Map<String, String> snapshot() {
        return new LinkedHashMap<>(values);
    }
}
