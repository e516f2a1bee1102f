package com.galsario.remote;

import com.galsario.fulong.ApiConfig;

/**
 * Gives the cloud client's configuration of the signed-in account (server, device, credentials and
 * tokens), which every cloud task is built with.
 */
public interface AppContext {

    ApiConfig getFulongContext();
}
