package com.galsario.remote.session.builder;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.discovery.Discovery;

import java.util.List;

/**
 * Probes candidate addresses of a computer and returns the ones that answered.
 */
public interface Handshaker {
    List<ServerBean> discover(List<ServerBean> servers, int timeoutSec, int probeCount) throws InterruptedException;

    void stop();

    Discovery.ProbeError2 getLastProbeError();
}
