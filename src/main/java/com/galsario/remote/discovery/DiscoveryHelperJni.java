/*
 * Java side of a native server probe: the native library does the probing and calls back into
 * onProbeResult, onProbeError and onProbeStateChanged. startHandshake clears the found list,
 * installs the listener and starts a native handshake on the given servers; stopHandshake asks
 * native code to stop. Native state and error numbers map to enum constants by ordinal. Entering
 * PROBE_STOP or PROBE_LOOP_EXIT notifies one thread waiting on lock. nativePtr holds what
 * nativeInitialize returned; zero means not initialized, and startHandshake and stopHandshake
 * refuse to act while it is zero.
 */
package com.galsario.remote.discovery;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.jni.StreamError;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryHelperJni {
    private static final Logger logger = LoggerFactory.getLogger("ST-Discov");

    static {
        // A load failure is only logged, so the class still loads, and the first native call then
        // throws UnsatisfiedLinkError.
        try {
            Runtime.getRuntime().loadLibrary("iris-base");
            Runtime.getRuntime().loadLibrary("iris-jni");
        } catch (UnsatisfiedLinkError e) {
            logger.error("Failed to load native library\n", e);
        }
    }

    /**
     * onProbeStateChanged picks constants by ordinal, so 0 is PROBE_INIT and 5 is PROBE_STOP.
     * Reordering or inserting constants changes the mapping.
     */
    public enum ProbeState {
        PROBE_INIT, PROBE_START, PROBE_FINISH, PROBE_STOPPING, PROBE_LOOP_EXIT, PROBE_STOP
    }

    private long nativePtr;
    private ProbeListener listener;
    private ProbeState state = ProbeState.PROBE_INIT;
    /**
     * Zero-length array used only as a monitor for threads waiting for the probe to stop or its
     * loop to exit.
     */
    private final byte[] lock = new byte[0];
    private final boolean enabled = true;

    /**
     * Servers reported during the current handshake. Adds and clears synchronize on the list
     * itself.
     */
    private final List<ServerBean> foundServers = new ArrayList<ServerBean>();

    public interface ProbeListener {
        /**
         * Called when a device found, reports its information
         */
        void onServerFound(ServerBean device);

        void onServerError(ServerBean device, Discovery.ProbeError2 error);

        /**
         * Called when state changed, reports the new state
         */
        void onStateChanged(ProbeState state);
    }

    public DiscoveryHelperJni() {
        initialize();
    }

    //----------------------------------------------------------------
    // callback function for JNI
    //----------------------------------------------------------------
    public void onProbeResult(ServerBean bean) {
        logger.trace("bean:{}", bean);
        if (bean == null)
            return;

        synchronized (foundServers) {
            foundServers.add(bean);
        }
        ProbeListener listener = this.listener;
        if (listener != null) {
            listener.onServerFound(bean);
        }
    }

    public void onProbeError(ServerBean bean, int error, StreamError streamError) {
        logger.trace("+, bean:{}", bean);
        if (bean == null)
            return;

        ProbeListener listener = this.listener;
        if (listener != null) {
            try {
                // Maps the native error number by ordinal. An out-of-range number is caught below,
                // logged, and not passed to the listener.
                Discovery.ProbeError probeError = Discovery.ProbeError.values()[error];

                Discovery.ProbeError2 error2 = new Discovery.ProbeError2(probeError, streamError);
                listener.onServerError(bean, error2);
            } catch (IndexOutOfBoundsException e) {
                logger.error("Unknown PROBE_NATIVE_ERROR, error:{}", error);
            }
        }
        logger.trace("-");
    }

    public void onProbeStateChanged(int iState) {
        logger.trace("state:{}", iState);
        try {
            // An out-of-range state number is caught and logged, and the current state stays
            // unchanged.
            setState(ProbeState.values()[iState]);
        } catch (Exception e) {
            logger.error("Exception:\n", e);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Frees the native side once the object is collected, if release has not already reset
        // nativePtr to zero.
        release();
    }

    private void initialize() {
        nativePtr = nativeInitialize();
        logger.trace("nativePtr:{}", nativePtr);
    }

    private void release() {
        if (nativePtr == 0) {
            logger.error("--> not initialized");
            return;
        }
        nativeDeinitialize();
        nativePtr = 0;
    }

    private void setState(ProbeState state) {
        // Repeated reports of the same state are dropped, so waiters and the listener hear each
        // transition once.
        if (this.state == state) return;
        this.state = state;


        // ---- wake up threads waiting on the lock
        synchronized (lock) {
            switch (state) {
                case PROBE_STOP:
                case PROBE_LOOP_EXIT:
                    // ---- on all tasks are stopped or loop exit, notify the waiting thread.
                    lock.notify();
                    break;
            }
        }

        ProbeListener listener = this.listener;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    private void setListener(ProbeListener listener) {
        this.listener = listener;
    }

    private void clearFoundServers() {
        synchronized (foundServers) {
            foundServers.clear();
        }
    }

    /**
     * Synchronized with stopHandshake, so a start and a stop never run at the same time on one
     * instance. Returns false without calling native code when uninitialized; otherwise it returns
     * the native result. It always passes true for enableWOL.
     */
    public synchronized boolean startHandshake(ServerBean[] serverList, int serverListNum, int responseTimeout, ProbeListener listener) {
        logger.trace("");
        if (nativePtr == 0) {
            logger.error("--> not initialized");
            return false;
        }

        // Cleared before the new listener is set, so servers from an earlier run do not carry over
        // into this one.
        clearFoundServers();
        setListener(listener);

        return nativeHandshakeStart(serverList,serverListNum,responseTimeout,true);
    }


    public synchronized void stopHandshake() {
        logger.trace("");
        if (nativePtr == 0) {
            logger.error("--> not initialized");
            return;
        }

        nativeHandshakeStop();
    }

    private native long nativeInitialize();

    private native void nativeDeinitialize();

    private native boolean nativeDiscoveryStart(long timeout, int interval, byte[] hash);

    private native void nativeDiscoveryStop();

    private native boolean nativeHandshakeStart(ServerBean[] serverList, int serverListNum,int responseTimeout, boolean enableWOL);

    private native void nativeHandshakeStop();
}
