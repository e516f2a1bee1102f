package com.galsario.remote.websocket.client;

import android.os.Handler;
import android.os.Looper;

import com.galsario.remote.utils.retry.api.RetryPolicy;
import com.galsario.remote.websocket.protocol.message.WebsocketMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket client on OkHttp. Listeners are called on the given looper. A connection that fails
 * or is closed by the server is opened again after the retry policy's delay, until the policy gives
 * up; disconnect() ends it for good.
 */
public class WebsocketClientImpl implements WebsocketClient {
    private static final Logger LOG = LoggerFactory.getLogger("ST-WS");

    private final Handler handler;
    private final RetryPolicy retryPolicy;
    private final Map<Option, Object> options = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Events> events = new CopyOnWriteArrayList<>();
    private WebSocket webSocket;
    private boolean wanted;
    private final Runnable reconnect = this::open;

    public WebsocketClientImpl(Looper looper, RetryPolicy retryPolicy) {
        this.handler = new Handler(looper);
        this.retryPolicy = retryPolicy;
    }

    @Override
    public void setOption(Option option, Object value) {
        if (value == null) {
            options.remove(option);
        } else {
            options.put(option, value);
        }
    }

    @Override
    public void addListener(Listener listener, Events events) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (events != null && !this.events.contains(events)) {
            this.events.add(events);
        }
    }

    @Override
    public void removeListener(Listener listener, Events events) {
        listeners.remove(listener);
        this.events.remove(events);
    }

    private long millis(Option option) {
        Object value = options.get(option);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @Override
    public synchronized void connect() {
        wanted = true;
        if (retryPolicy != null) {
            retryPolicy.reset();
        }
        handler.removeCallbacks(reconnect);
        open();
    }

    @Override
    public synchronized void disconnect() {
        wanted = false;
        handler.removeCallbacks(reconnect);
        close();
    }

    private synchronized void close() {
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    private synchronized void open() {
        close();
        Object address = options.get(Option.OPTION_ADDRESS);
        if (!wanted || address == null) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(millis(Option.OPTION_CONNECTION_TIMEOUT), TimeUnit.MILLISECONDS)
                .readTimeout(millis(Option.OPTION_READ_TIMEOUT), TimeUnit.MILLISECONDS)
                .pingInterval(millis(Option.OPTION_PING_PONG), TimeUnit.MILLISECONDS)
                .build();
        Request.Builder request = new Request.Builder().url(address.toString());
        header(request, "X-SP-DevUUID", Option.OPTION_DEVICE_UUID);
        header(request, "Authorization", Option.OPTION_AUTHORIZATION);
        header(request, "User-Agent", Option.OPTION_USER_AGENT);
        LOG.info("websocket connect {}", address);
        webSocket = client.newWebSocket(request.build(), new SocketListener());
    }

    private void header(Request.Builder request, String name, Option option) {
        Object value = options.get(option);
        if (value != null) {
            request.header(name, value.toString());
        }
    }

    private synchronized void retry(WebSocket socket) {
        if (socket != webSocket || !wanted) {
            return;
        }
        webSocket = null;
        long delay = retryPolicy == null ? -1 : retryPolicy.nextDelay();
        if (delay >= 0) {
            handler.postDelayed(reconnect, delay);
        }
    }

    private void dispatch(WebsocketMessage message) {
        for (Events each : events) {
            each.onMessage(message);
        }
        if (message.action == null) {
            return;
        }
        for (Listener listener : listeners) {
            switch (message.action) {
                case WebsocketMessage.ACTION_UPDATE_POLICY:
                    listener.onPolicyUpdateRequest();
                    break;
                case WebsocketMessage.ACTION_UPLOAD_LOG:
                    listener.onUploadLogRequest();
                    break;
                case WebsocketMessage.ACTION_FORCE_LOGOFF:
                    listener.onForceLogOff(message.reason);
                    break;
                default:
                    LOG.warn("unknown websocket action:{}", message.action);
                    break;
            }
        }
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            LOG.info("websocket open");
            if (retryPolicy != null) {
                retryPolicy.reset();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            final WebsocketMessage message = WebsocketMessage.parse(text);
            if (message != null) {
                handler.post(() -> dispatch(message));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            retry(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            final ErrorInfo error = new ErrorInfo(String.valueOf(t));
            LOG.warn("websocket failure:{}", error);
            handler.post(() -> {
                for (Events each : events) {
                    each.onError(error);
                }
            });
            retry(webSocket);
        }
    }
}
