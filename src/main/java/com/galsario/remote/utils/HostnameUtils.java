package com.galsario.remote.utils;

import com.galsario.remote.utils.net.IpUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostnameUtils {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    /**
     * The host part of an address such as "Host.example:6783" in lower case ("host.example"); an
     * IPv6 literal is kept whole.
     */
    public static String normalize(String address) {
        if (address == null) {
            return null;
        }
        String host = address.trim();
        if (!IpUtils.isIpv6Address(host)) {
            int colon = host.lastIndexOf(':');
            if (colon >= 0) {
                host = host.substring(0, colon);
            }
        }
        return host.toLowerCase(Locale.US);
    }

    /**
     * The IP address the host name resolves to; the name itself when it cannot be resolved.
     */
    public static String resolveHost(String host) {
        if (host == null || IpUtils.isIpAddress(host)) {
            return host;
        }
        try {
            return InetAddress.getByName(normalize(host)).getHostAddress();
        } catch (UnknownHostException e) {
            LOG.warn("resolve host {} failed: {}", host, e.getMessage());
            return host;
        }
    }
}
