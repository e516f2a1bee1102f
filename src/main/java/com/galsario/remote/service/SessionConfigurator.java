/*
 * Copies network and timeout settings from app preferences into the client service: proxy host,
 * port and credentials, network degradation where the device supports it, and the two background
 * timeouts in seconds.
 */
package com.galsario.remote.service;

import android.content.Context;
import android.net.Proxy;
import android.text.TextUtils;

import com.galsario.remote.crypto.CryptoHelper;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.utils.DeviceUtils;
import com.galsario.remote.utils.ProxyAuthUtils;

import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionConfigurator {
    private static final Logger logger    = LoggerFactory.getLogger("ST-Session");
    
    public static void configureSession(Context context, ClientServiceApi service) {
        logger.trace("");
        if (service == null) {
            logger.warn("service NPE");
            return;
        }
        
        AppPreferences    prefs         = new AppPreferences(context);
        if (prefs.isProxyEnabled()) {
            // When the proxy is enabled, host and port come from the system default proxy, not
            // from preferences. An empty host skips credentials and leaves the port at 0.
            String proxyHost            = Proxy.getDefaultHost();
            String proxyAuth            = null;
            int proxyPort               = 0;
            if (!TextUtils.isEmpty(proxyHost)) {
                try {
                    proxyAuth           = ProxyAuthUtils.getProxyAuthKey(prefs.getProxyUserName(),
                            CryptoHelper.getInstance(context).decrypt(prefs.getEncryptedProxyPassword()));
                } catch (GeneralSecurityException e) {
                    // If the stored password cannot be decrypted, the proxy is still set, just
                    // without credentials.
                    logger.error("proxy password unreadable:\n", e);
                }
                if ("localhost".equalsIgnoreCase(proxyHost)) {
                    proxyHost           = "127.0.0.1";
                }
                proxyPort               = Proxy.getDefaultPort();
            }
            service.setProxy(proxyHost, proxyPort, proxyAuth);
        } else {
            service.setProxy(null, 0, null);
        }
        // The option is sent as 1 or 0, and is not sent at all on devices without support.
        if (DeviceUtils.isNetworkDegradationSupported()) {
            service.setServiceOption(ClientService.ServiceOption.OPT_ENABLE_NETWORK_DEGRADATION, prefs.isNetworkDegradationEnabled() ? 1 : 0);

        }
        
        String backgroundTimeout = prefs.getBackgroundTimeout(context);
        // A value that is not an integer, such as an empty or null string, makes parseInt throw.
        // The error is logged and that timeout option is left unset, without stopping the rest.
        try {
            final int seconds    = Integer.parseInt(backgroundTimeout);
            service.setServiceOption(ClientService.ServiceOption.OPT_BACKGROUND_TIMEOUT, seconds);
        } catch (Exception e) {
            logger.error("ParseInt background timeout exception:\n", e);
        }
        
        String fileTransferTimeout = prefs.getBackgroundFileTimeout(context);
        try {
            final int seconds    = Integer.parseInt(fileTransferTimeout);
            service.setServiceOption(ClientService.ServiceOption.OPT_BACKGROUND_TIMEOUT_FILE, seconds);
        } catch (Exception e) {
            logger.error("ParseInt background filetransfer timeout exception:\n", e);
        }
    }
}
