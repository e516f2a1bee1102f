package com.galsario.remote.websocket.protocol.message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A message the cloud pushes over the WebSocket: a JSON object whose "action" names what the app
 * is to do (update_policy, upload_log, force_logoff) and, for a log-off, a "reason".
 */
public class WebsocketMessage {
    public static final String ACTION_UPDATE_POLICY = "update_policy";
    public static final String ACTION_UPLOAD_LOG = "upload_log";
    public static final String ACTION_FORCE_LOGOFF = "force_logoff";

    public final String action;
    public final String reason;

    private WebsocketMessage(String action, String reason) {
        this.action = action;
        this.reason = reason;
    }

    /**
     * Returns null for text that is not such an object.
     */
    public static WebsocketMessage parse(String text) {
        try {
            JsonObject json = new Gson().fromJson(text, JsonObject.class);
            String action = json.has("action") ? json.get("action").getAsString() : null;
            String reason = json.has("reason") ? json.get("reason").getAsString() : null;
            return new WebsocketMessage(action, reason);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "WebsocketMessage{" + action + '}';
    }
}
