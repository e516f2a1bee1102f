/*
 * Wakes a server machine by running two strategies side by side. The LAN strategy fetches a
 * service token, turns its server list into server beans, and sends wake-on-LAN packets to the
 * offline ones. The remote strategy runs a remote wake task. When a strategy records a result, it
 * sets its bit in a shared state mask; once both bits are set, waiters are released and the
 * listener hears the remote strategy's outcome. Both strategies also copy their task's error
 * message and status into the shared CommandQueue.
 */
package com.galsario.remote.wake;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.RemoteWakeTask;
import com.galsario.fulong.task.ServiceTokenTask;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.command.CommandQueue;
import com.galsario.remote.utils.ServerUtils;
import com.galsario.remote.wol.WakeOnLanHelperJni;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WakeAgent {
    private static final Logger log = LoggerFactory.getLogger("ST-WakeAgent");

    // wake result
    public enum WakeError {
        ERR_EMPTY_SERVER,
        ERR_NO_LAN_MAC,
        ERR_REMOTE_WAKE,
        ERR_LAN_WAKE
    }

    /**
     * Called with the final outcome and its error, which is null on success, on whichever thread
     * records the result that completes the mask.
     */
    public interface WakeListener {
        void onWakeResult(boolean result, WakeError err);
    }

    private WakeListener listener;
    /**
     * One instance of each strategy is reused across wakes, so its stored result and error carry
     * over until set again.
     */
    private WakeStrategy lanWake = new LanWake();
    private WakeStrategy remoteWake = new RemoteWake();

    public void setWakeListener(WakeListener listener) {
        this.listener = listener;
    }

    /**
     * Bitmask of finished strategies; both bits set (0x01 | 0x02 = 3) means done. It is cleared
     * at the start of each wake.
     */
    private int state = 0;
    /**
     * Last result sent to the listener. It is null after each reset, so the first outcome of a
     * wake is always reported.
     */
    private Boolean lastResult = null;
    private WakeError lastError = null;

    /**
     * Synchronized on the agent, which also lets notifyAll release a thread blocked in a
     * synchronous wake.
     */
    private synchronized void updateState(int newState) {
        log.trace("state:{}, mState:{}", newState, state);

        state |= newState;
        // For example, LAN finishing sets state to 1 and nothing happens; remote finishing then
        // makes it 3 and the outcome is sent. A later result from either strategy re-runs this
        // check, so the listener can afterwards hear a changed outcome.
        if ((LanWake.LAN_FINISHED|RemoteWake.REMOTE_FINISHED) == state) {
            notifyAll();

            // Only the remote strategy's result decides success; the LAN result is never
            // consulted.
            if (Boolean.TRUE.equals(remoteWake.getResult())) {
                setError(null);
                notifyResult(true);
            } else {
                setError(remoteWake.getError());
                notifyResult(false);
            }
        }
    }

    private void notifyResult(Boolean newResult) {
        // Compares references. Autoboxed true and false are the cached Boolean constants, so this
        // matches equal values and suppresses repeats of the same outcome.
        if (lastResult != newResult) {
            lastResult = newResult;
            if (listener != null) {
                listener.onWakeResult(newResult, lastError);
            }
        }
    }

    private void setError(WakeError error) {
        lastError = error;
    }

    /**
     * Starts both strategies. With sync false it returns at once, and the outcome arrives only
     * through the listener.
     */
    public void wake(ServerBean bean, ApiConfig apiConfig, boolean sync) {
        log.trace("");

        synchronized (this) {
            // Clearing the mask and the last result starts a fresh cycle, so bits and the reported
            // outcome from the previous wake do not count.
            state = 0;
            lastResult = null;
        }

        // Missing input is reported at once as ERR_EMPTY_SERVER, without starting either strategy
        // or waiting.
        if (null == bean || null == apiConfig) {
            setError(WakeError.ERR_EMPTY_SERVER);
            notifyResult(false);
            return;
        }

        // The bit mask lets the two strategies finish in either order.
        lanWake.startWake(bean, apiConfig);
        remoteWake.startWake(bean, apiConfig);

        if (sync) {
            synchronized (this) {
                // Blocks until both strategies have set their finish bits. An interrupt is logged
                // and stops the wait.
                while (LanWake.LAN_FINISHED + RemoteWake.REMOTE_FINISHED != state) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        log.error("doWake exception:\n", e);
                        // The interrupt flag is set again so that code further up the stack can
                        // still see the interrupt.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    // helper method
    private static void sendMagicPacket(String ip, byte[] hwAddr, int port) {
        WakeOnLanHelperJni wakeOnLanJni = WakeOnLanHelperJni.getInstance();
        // Without a native helper instance, no packet is sent and nothing is reported.
        if (wakeOnLanJni != null) {
            wakeOnLanJni.sendMagicPacket(ip, hwAddr, port);
        }
    }

    /**
     * Sends a packet only to a server that is not online and whose device type value is 0; a null
     * bean is ignored.
     */
    private static void sendWakeOnLan(ServerBean bean) {
        if (null == bean) {
            return;
        }

        // don't send wake on lan packet to online pc
        if (
                !bean.isMacOnline()
                        && (bean.getMacNetDevType() == 0)) {
            sendMagicPacket(bean.getMacIP(), bean.getMacHWAddr(), bean.getMacPort());
        }

    }

    //
    // wake on lan strategy
    //
    private abstract class WakeStrategy {
        /**
         * The task this strategy currently runs; each new wake replaces it.
         */
        protected FulongTask fulongTask;
        /**
         * Null until the strategy's first result; subclasses override setResult so it also sets
         * their finish bit.
         */
        protected Boolean result = null;
        protected WakeError error = null;

        final Boolean getResult() {
            return result;
        }

        void setResult(boolean newResult) {
            result = newResult;
        }

        final WakeError getError() {
            return error;
        }

        final void setError(WakeError err) {
            error = err;
        }

        /**
         * Implementations call setResult on each path that ends the strategy, since that is what
         * sets its finish bit.
         */
        abstract void startWake(ServerBean bean, ApiConfig apiConfig);
    }

    //
    // lan wake strategy
    //
    private class LanWake extends WakeStrategy {
        /**
         * Bit 0x01 of the agent's state, distinct from the remote bit so the two combine to 3.
         */
        static final int LAN_FINISHED = 0x01;

        @Override
        void setResult(boolean newResult) {
            super.setResult(newResult);
            // Every recorded LAN result, true or false, marks the LAN strategy finished.
            updateState(LAN_FINISHED);
        }

        @Override
        public synchronized void startWake(ServerBean bean, ApiConfig apiConfig) {
            // sanity check
            log.trace("");

            // A missing bean or config finishes the strategy with ERR_EMPTY_SERVER instead of
            // starting a task.
            if (null == bean || null == apiConfig) {
                setError(WakeError.ERR_EMPTY_SERVER);
                setResult(false);
                return;
            }

            // Requests a service token for bean.getMacUid() with category 4.
            fulongTask = new ServiceTokenTask.Builder(apiConfig, bean.getMacUid())
                    .setCategory(4)
                    .build();

            fulongTask.setRequestListener(new FulongTask.FulongRequestListener() {
                @Override
                public void onResult(FulongTask task, int step, boolean success) {
                    // An unsuccessful callback records nothing, sets no finish bit and leaves the
                    // CommandQueue untouched.
                    if (!success) {
                        return;
                    }
                    CommandQueue cmd = CommandQueue.getInstance();

                    switch (step) {
                        // Step 1 counts as finished without a wake: no error, result false.
                        case 1:
                            setError(null);
                            setResult(false);
                        break;

                        case 2:
                        {
                            // A missing token JSON records no result for this step, but the
                            // CommandQueue is still updated below.
                            FulongServiceTokenJson json = ((ServiceTokenTask)task).getTokenJson();
                            if (null == json) {
                                break;
                            }

                            json.getInfo();

                            List<ServerBean> servers = ServerUtils.toServerBeans(
                                    json.getServer(),
                                    apiConfig, bean);

                            // A null server list ends with ERR_EMPTY_SERVER and returns before the
                            // CommandQueue update.
                            if (servers == null) {
                                setError(WakeError.ERR_EMPTY_SERVER);
                                setResult(false);
                                return;
                            }

                            // Each listed server is checked in sendWakeOnLan; the result is true
                            // even when no server qualified.
                            for(ServerBean newServer: servers) {
                                sendWakeOnLan(newServer);
                            }

                            setResult(true);
                        }
                        break;

                        default:
                            // Any other step ends the LAN strategy with ERR_LAN_WAKE.
                            setError(WakeError.ERR_LAN_WAKE);
                            setResult(false);
                        break;
                    }

                    DiscoveryErrorInfo errInfo = task.getErrorInfo();
                    // Missing error info is stored as an empty string.
                    cmd.setError(errInfo == null ? "" : errInfo.getMessage());
                    cmd.setStatus(task.getStatus());
                }
            });
            fulongTask.execute();
        }
    }

    //
    // remote wake strategy
    //
    private class RemoteWake extends WakeStrategy {
        /**
         * Bit 0x02 of the agent's state.
         */
        static final int REMOTE_FINISHED = 0x02;

        @Override
        void setResult(boolean newResult) {
            super.setResult(newResult);
            // As with LAN, every recorded result sets this strategy's finish bit.
            updateState(REMOTE_FINISHED);
        }

        @Override
        public synchronized void startWake(ServerBean bean, ApiConfig apiConfig) {
            // sanity check
            if (null == bean || null == apiConfig) {
                // Missing input finishes the remote strategy with result false, so the whole wake
                // reports failure once LAN finishes too.
                setError(WakeError.ERR_EMPTY_SERVER);
                setResult(false);
                return;
            }

            // Runs a remote wake task for bean.getMacUid().
            fulongTask = new RemoteWakeTask(apiConfig, bean.getMacUid());
            fulongTask.setRequestListener(new FulongTask.FulongRequestListener() {
                @Override
                public void onResult(FulongTask task, int step, boolean success) {
                    if (!success) {
                        return;
                    }

                    CommandQueue cmd = CommandQueue.getInstance();

                    // Step 2 is the only step that yields true, and so the only path to overall
                    // success. Step 1 gives false with no error; any other step gives
                    // ERR_REMOTE_WAKE.
                    switch (step) {
                        case 1:
                            setError(null);
                            setResult(false);
                        break;

                        case 2:
                            // success
                            setResult(true);
                        break;

                        default:
                            setError(WakeError.ERR_REMOTE_WAKE);
                            setResult(false);
                        break;
                    }

                    DiscoveryErrorInfo errInfo = task.getErrorInfo();
                    // Same CommandQueue update as the LAN strategy, so whichever callback runs
                    // last leaves its error and status there.
                    cmd.setError(errInfo == null ? "" : errInfo.getMessage());
                    cmd.setStatus(task.getStatus());
                }
            });
            fulongTask.execute();
        }
    }
}
