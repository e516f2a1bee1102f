package com.galsario.fulong.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra HTTP headers an administrator's policy adds to every request, given as text: one
 * "Name: value" per line (or separated by ";").
 */
public class FulongCustomHttpHeader {
    private final Map<String, String> headers = new LinkedHashMap<>();

    public FulongCustomHttpHeader(String text) {
        for (String line : text.split("[\\r\\n;]+")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    public Map<String, String> getKeyValueMap() {
        return headers;
    }

    /** All headers on one line: "Name: value; Name2: value2". */
    public String toSingleLineString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append(": ").append(e.getValue());
        }
        return sb.toString();
    }
}
