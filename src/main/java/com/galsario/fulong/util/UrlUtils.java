package com.galsario.fulong.util;

import com.galsario.fulong.AppInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    public static boolean isEmpty(CharSequence address) {
        return address == null || address.length() == 0;
    }

    public static URL toHttpUrl(String address) {
        if (isEmpty(address)) {
            throw new NullPointerException("address is empty");
        }

        String strUrl;
        // The pattern is compiled on each call, and find() looks for a scheme anywhere in the
        // string, not only at the start.
        Matcher matcher = Pattern.compile("[a-zA-z]+://").matcher(address);
        if (!matcher.find()) {
            strUrl = "https://" + address;
        } else {
            String schema = matcher.group(0);
            int schemaEnd = matcher.end();
            if (matcher.find() && matcher.start() == schemaEnd) {
                throw new IllegalArgumentException("invalid address: " + address);
            }
            if (!address.startsWith(schema)) {
                throw new IllegalArgumentException("invalid address: " + address);
            }
            if (!schema.equalsIgnoreCase("https://") && !schema.equalsIgnoreCase("http://")) {
                throw new IllegalArgumentException("unsupported schema: " + schema + " of " + address);
            }
            strUrl = address;
        }

        URL url;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("unsupported url: " + address);
        }

        // getPort is -1 when no port is written, so only explicit ports are range-checked. An
        // explicit port above 65535 is rejected here.
        if (url.getPort() != -1) {
            if (url.getPort() > 65535 || url.getPort() < 0) {
                throw new IllegalArgumentException("invalid port:" + url.getPort() + "of " + url);
            }
        }

        return url;
    }

    /**
     * For example, an https URL with no explicit port gives 443 from getDefaultPort.
     */
    public static int getPortOrDefault(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    public static String normalizeSlashes(String address) {
        Matcher matcher = Pattern.compile("[a-zA-z]+://").matcher(address);
        if (!matcher.find()) {
            // ASSUME: without schema
            return address;
        }

        String schema = matcher.group(0);
        String rest = address.substring(schema.length());
        String noMultipleSlash = rest.replaceAll("/+", "/");

        return schema + noMultipleSlash;
    }

    public static boolean isHttpUrl(URL url) {
        return url.getProtocol().equalsIgnoreCase("http") ||
                url.getProtocol().equalsIgnoreCase("https");
    }

    public static String buildUserAgent(String name, String version, String platform, AppInfo app, String distId) {
        // Letters in the version become 0, so "5.2.1b" becomes "5.2.10". trim drops the outer
        // spaces left when trailing parts are empty.
        return String.format("%s/%s %s %s %s", name, version.replaceAll("[a-zA-Z]", "0"), platform, app.appId, distId).trim();
    }

    /**
     * True when the paths match but the host or port differs. Ports are compared through getPort,
     * so an implicit port and an explicit ":443" count as different.
     */
    public static boolean isSamePathDifferentHost(URL url0, URL url1) {
        return url1.getPath().equals(url0.getPath()) &&
                (!url1.getHost().equals(url0.getHost()) || url1.getPort() != url0.getPort());
    }

    public static boolean isIpAddress(String host) {
        if (isEmpty(host)) {
            return false;
        }

        return host.matches("\\d+\\.\\d+\\.\\d+\\.[0-9a-zA-Z]+");
    }
}
