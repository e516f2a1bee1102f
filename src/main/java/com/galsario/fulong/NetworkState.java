package com.galsario.fulong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Whether the device has a network. While it has none, tasks fail at once instead of trying to connect.
 */
public final class NetworkState {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");
    private static final NetworkState INSTANCE = new NetworkState();

    private volatile boolean connected = true;

    public static NetworkState getInstance() {
        return INSTANCE;
    }

    public void setConnected(boolean connected) {
        logger.trace("connected:{}", connected);
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
