/*
 * Probes a list of candidate servers through a native discovery helper and decides which of the
 * answering servers to return. discover filters the input; discoverServers starts the handshake
 * and then blocks in a Collector until a callback, stop() or the native side ends the round. The
 * probe listener feeds found servers into the collector and finishes it on the finish, loop-exit
 * or stop states. The collector and lastProbeError are shared between the calling thread and the
 * callback thread, and the collector's own monitor guards its state. The instance always uses the
 * local-first strategy.
 */
package com.galsario.remote.session.builder;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerFilters.CompositeFilter;
import com.galsario.remote.bean.ServerFilters.DuplicateBeanFilter;
import com.galsario.remote.bean.ServerFilters.DuplicateIpFilter;
import com.galsario.remote.bean.ServerFilters.InvalidHostFilter;
import com.galsario.remote.bean.ServerFilters.ServerBeanFilter;
import com.galsario.remote.discovery.DiscoveryHelperJni;
import com.galsario.remote.discovery.Discovery.ProbeError2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandshakeHelper implements Handshaker {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Handshake");

    private final DiscoveryHelperJni discoveryHelper = new DiscoveryHelperJni();
    /**
     * Set only from onServerError for relay-type servers, and cleared at the start of each
     * discoverServers call, so it holds the latest relay failure of the current round.
     */
    private ProbeError2 lastProbeError;

    /**
     * The anonymous listener reads collector through the enclosing instance each time a callback
     * runs, so collector being declared further down does not matter once construction has
     * finished.
     */
    private DiscoveryHelperJni.ProbeListener probeCallback = new DiscoveryHelperJni.ProbeListener() {
        @Override
        public void onServerFound(ServerBean serverBean) {
            if (serverBean == null)
                return;
            collector.offer(serverBean);
        }

        @Override
        public void onServerError(ServerBean serverBean, ProbeError2 error) {
            LOG.warn("<[{}][{}]:{}> probe failed --> error:{}",
                    serverBean.getMacAddr(),
                    serverBean.getMacIP(),
                    serverBean.getMacPort(),
                    error
            );

            // Failures of local-type servers are only logged; a relay failure is kept for
            // getLastProbeError.
            if (HandshakeHelper.LEVEL_RELAY == serverBean.getMacWorkType()) {
                lastProbeError = error;
            }
        }

        @Override
        public void onStateChanged(DiscoveryHelperJni.ProbeState probeState) {
            LOG.trace("state:{}", probeState);
            // Each of the three terminal states finishes the collector, which wakes a thread
            // blocked in await.
            switch (probeState) {
                case PROBE_FINISH:
                    collector.finish();
                    break;
                case PROBE_LOOP_EXIT:
                    collector.finish();
                    break;
                case PROBE_STOP:
                    collector.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Server work types. LocalFirstCollector treats the lower number as better, so a type-1 bean
     * replaces a type-2 one.
     */
    private final static int LEVEL_LOCAL = 1;
    private final static int LEVEL_RELAY = 2;

    private final Collector collector = CollectorFactory.create(Strategy.LOCAL_FIRST);

    public List<ServerBean> discoverServers(
            ServerBean[] serverBeans,
            int timeoutSec,
            int probeCount
    ) throws InterruptedException {
        LOG.trace("+");

        boolean isStarted = false;
        // The lock makes the reset, the timeout setup and the start atomic with respect to stop(),
        // which is synchronized on the same object.
        synchronized (HandshakeHelper.this) {
            if (Thread.currentThread().isInterrupted()) {
                LOG.warn("[HandshakeHelper] --> currentThread isInterrupted, skip");
                return null;
            }
            collector.reset();
            // Converts seconds to milliseconds in int arithmetic: 15 becomes 15000, and values
            // above 2147483 overflow before widening to long.
            collector.setTimeout(timeoutSec * 1000);
            lastProbeError = null;
            isStarted = discoveryHelper.startHandshake(serverBeans, timeoutSec, probeCount, probeCallback);
        }
        List<ServerBean> result = null;
        if (isStarted) {
            // Waits outside the lock, so another thread can call stop() to end the round early.
            result = collector.await();
        } else {
            LOG.warn("startHandshakeAsync failed");
        }
        // Runs on every path past the interrupt check. It stops the native probe and finishes the
        // collector even when the start failed.
        stop();

        LOG.trace("-");
        return result;
    }

    @Override
    public List<ServerBean> discover(List<ServerBean> serverBeans, int timeoutSec, int probeCount) throws InterruptedException {
        ServerBeanFilter[] filters = {
                new InvalidHostFilter(),
                new DuplicateBeanFilter(),
                new DuplicateIpFilter()
        };
        List<ServerBean> filtered = new CompositeFilter(filters).filterList(serverBeans);
        // A null from the filter skips probing entirely and is passed back as the result.
        if (filtered == null) {
            LOG.warn("[HandshakeHelper] --> empty filtered list");
            return null;
        } else {
            return discoverServers(filtered.toArray(new ServerBean[filtered.size()]), timeoutSec, probeCount);
        }
    }


    /**
     * Called by discoverServers itself and usable from other threads. Finishing the collector
     * releases any await in progress.
     */
    @Override
    public synchronized void stop() {
        LOG.trace("+");
        discoveryHelper.stopHandshake();
        collector.finish();
        LOG.trace("-");
    }


    @Override
    public ProbeError2 getLastProbeError() {
        return lastProbeError;
    }

    public static class CollectorFactory {
        /**
         * A null strategy throws NullPointerException at the enum switch. The default branch only
         * logs and returns null.
         */
        public static Collector create(Strategy strategy) {
            Collector collector = null;
            switch (strategy) {
                case LOCAL_FIRST:
                    collector = new LocalFirstCollector();
                    break;
                case RELAY_FIRST:
                    collector = new RelayFirstCollector();
                    break;
                case LATENCY_FIRST:
                    collector = new LatencyFirstCollector();
                    break;
                case ALL:
                    collector = new AllCollector();
                    break;
                default:
                    LOG.warn("Unknown strategy:{}", strategy);
            }
            return collector;
        }
    }

    public enum Strategy {
        LOCAL_FIRST, RELAY_FIRST, LATENCY_FIRST, ALL
    }

    /**
     * Holds per-round state guarded by the collector's monitor: result is the chosen bean, list is
     * what await returns, and finish makes later offers be refused.
     */
    public static abstract class BaseCollector implements Collector {
        protected ServerBean result;
        protected List<ServerBean> list = new ArrayList<>();
        protected boolean finish = false;
        protected long timeoutMs;

        protected abstract void onReset();

        protected abstract void onFinish();

        @Override
        public void setTimeout(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        @Override
        public synchronized final void reset() {
            LOG.trace("+");
            finish = false;
            result = null;
            list.clear();
            onReset();
            LOG.trace("-");
        }

        /**
         * finish stays true until the next reset, so offers after it are refused. onFinish runs
         * while the lock is still held, so woken waiters resume only after it returns.
         */
        @Override
        public synchronized final void finish() {
            LOG.trace("+");
            finish = true;
            notifyAll();
            onFinish();
            LOG.trace("-");
        }

        @Override
        public synchronized List<ServerBean> await() throws InterruptedException {
            LOG.trace("+");
            // Waits once rather than in a loop, so any notify from offer ends the wait before
            // finish. If finish is already set or the thread is interrupted, there is no wait at
            // all.
            if (!finish && !Thread.currentThread().isInterrupted()) {
                wait();
            }

            if (result != null) {
                list.add(result);
            }

            LOG.trace("-, ServerBean:{}", result);

            return new ArrayList<>(list);
        }
    }

    /**
     * Prefers a local server but accepts a relay one after a bounded extra wait. mStartTime, set
     * on reset, ties that wait to the round's timeout.
     */
    private static class LocalFirstCollector extends BaseCollector {
        private long mStartTime;

        @Override
        protected void onReset() {
            LOG.trace("");
            mStartTime = System.currentTimeMillis();
        }

        @Override
        protected void onFinish() {
        }

        @Override
        public synchronized boolean offer(ServerBean serverBean) {
            boolean updated = false;
            // Re-offering the current result is ignored; only reference equality is checked.
            if (finish || result == serverBean) {
                return false;
            }
            // Replaces the result only when the new work type is strictly lower. For example, a
            // type-1 bean replaces type 2, but a second type-2 bean does not.
            if (result == null || serverBean.getMacWorkType() < result.getMacWorkType()) {
                updated = true;
            }
            if (updated) {
                result = serverBean;
                notify();
            }
            return updated;
        }

        @Override
        public synchronized List<ServerBean> await() throws InterruptedException {
            LOG.trace("+");
            // wait locale mac come
            while (!finish && !Thread.currentThread().isInterrupted()) {
                if (result == null) {
                    wait();
                    continue;
                }

                if (LEVEL_LOCAL == result.getMacWorkType()) {
                    break;
                }

                //filter relay bean
                if (LEVEL_RELAY == result.getMacWorkType()) {
                    long timeleft;
                    long tmp = System.currentTimeMillis() - mStartTime;
                    if (timeoutMs > tmp)
                        timeleft = timeoutMs - tmp;
                    else
                        timeleft = 0;
                    // Relay grace period: with timeoutMs 10000 and 3500 ms elapsed, timeleft is
                    // 6500 and the wait is 2000; at 9500 ms elapsed the wait is 500. Once the
                    // elapsed time reaches the timeout, timeout is 0, and Object.wait(0) waits
                    // with no limit until notified.
                    long timeout = Math.min(timeleft, 2 * 1000);
                    LOG.info("[HANDSHAKE] Relay wait Local --> timeleft:{}, timeout:{}", timeleft, timeout);
                    wait(timeout);
                    // Breaks after one wait whether or not a local bean arrived in the meantime;
                    // result then holds the best bean offered so far.
                    break;
                }
            }

            if (result != null) {
                list.add(result);
            }
            LOG.trace("-, time consuming:{}ms", System.currentTimeMillis() - mStartTime);
            return new ArrayList<>(list);
        }
    }

    /**
     * Keeps the bean with the strictly highest work type and wakes await only when a relay bean is
     * accepted, so a local-only round normally returns when the collector finishes.
     */
    private static class RelayFirstCollector extends BaseCollector {

        @Override
        protected void onReset() {

        }

        @Override
        protected void onFinish() {

        }

        @Override
        public synchronized boolean offer(ServerBean serverBean) {
            boolean updated = false;
            if (!finish && result != serverBean) {
                if (result == null || serverBean.getMacWorkType() > result.getMacWorkType()) {
                    updated = true;
                }
                if (updated) {
                    result = serverBean;
                    if (LEVEL_RELAY == serverBean.getMacWorkType()) {
                        notify();
                    }
                }
            }
            return updated;
        }
    }

    /**
     * Takes the first bean offered after reset and ignores the rest, waking await at once.
     */
    private static class LatencyFirstCollector extends BaseCollector {

        @Override
        protected void onReset() {

        }

        @Override
        protected void onFinish() {

        }

        @Override
        public synchronized boolean offer(ServerBean serverBean) {
            boolean updated = false;
            if (!finish) {
                if (result == null) {
                    result = serverBean;
                    updated = true;
                    notify();
                }
            }
            return updated;
        }
    }

    /**
     * Returns every bean offered before finish, in arrival order and without de-duplication. For
     * this strategy, collected takes the place of list and result.
     */
    private static class AllCollector extends BaseCollector {
        private List<ServerBean> collected = new ArrayList<>();

        @Override
        protected void onReset() {
            collected.clear();
        }

        @Override
        protected void onFinish() {

        }

        @Override
        public synchronized boolean offer(ServerBean serverBean) {
            boolean updated = false;
            if (!finish) {
                collected.add(serverBean);
                updated = true;
            }
            return updated;
        }

        @Override
        public synchronized List<ServerBean> await() throws InterruptedException {
            LOG.trace("+");
            // offer never notifies, so this wait normally ends at finish().
            if (!finish && !Thread.currentThread().isInterrupted()) {
                wait();
            }
            LOG.trace("-", collected);
            return new ArrayList<>(collected);
        }
    }

    /**
     * discoverServers calls reset and setTimeout before starting the probe and then calls await,
     * while offer and finish arrive from callbacks or from stop().
     */
    public interface Collector {
        void reset();

        void setTimeout(long timeoutMs);

        boolean offer(ServerBean serverBean);

        void finish();

        List<ServerBean> await() throws InterruptedException;
    }
}
