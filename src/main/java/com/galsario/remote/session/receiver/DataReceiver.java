package com.galsario.remote.session.receiver;

import com.galsario.remote.bean.ClipboardBean;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a session's data channel while it runs: each message the engine put there is parsed and
 * handed to the listener registered under its MessageType name.
 */
public class DataReceiver implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Session");

    public interface MessageListener {
        void onMessage(ClipboardBean message);
    }

    private final BlockingQueue<byte[]> channel;
    private final Map<String, MessageListener> listeners = new ConcurrentHashMap<>();
    private volatile boolean cancelled;
    private Thread runner;

    public DataReceiver(BlockingQueue<byte[]> channel) {
        this.channel = channel;
    }

    /**
     * Takes one message from the engine; dropped once cancelled.
     */
    public void onReceive(byte[] data) {
        if (!cancelled && data != null) {
            channel.offer(data);
        }
    }

    public void addListener(String type, MessageListener listener) {
        listeners.put(type, listener);
    }

    public void removeListener(String type) {
        listeners.remove(type);
    }

    @Override
    public void run() {
        synchronized (this) {
            if (cancelled || runner != null) {
                return;
            }
            runner = Thread.currentThread();
        }
        try {
            while (!cancelled) {
                ClipboardBean message = ClipboardBean.parse(0, channel.take());
                MessageListener listener = message == null ? null : listeners.get(message.type.name());
                if (listener != null) {
                    listener.onMessage(message);
                } else {
                    LOG.trace("message without listener:{}", message);
                }
            }
        } catch (InterruptedException e) {
            LOG.trace("receiver interrupted");
        } finally {
            synchronized (this) {
                runner = null;
                notifyAll();
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (runner != null) {
            runner.interrupt();
        }
    }

    /**
     * With wait, blocks until a running receiver has left its loop.
     */
    public synchronized void awaitStop(boolean wait) throws InterruptedException {
        while (wait && runner != null) {
            wait();
        }
    }

    public void stop(boolean wait) throws InterruptedException {
        cancel();
        awaitStop(wait);
    }
}
