package com.galsario.fulong.response;

import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.google.gson.JsonElement;

/**
 * The envelope of every cloud API answer: {"error": {"code", "message", "detail"}, "data": {...},
 * "command": {...}}. An answer without "error" succeeded; "data" holds the answer of the endpoint and
 * "command" what the server asks this device to do. The cloud stand-in writes the same class.
 */
public class FulongResponse {
    /** Wrong e-mail, password or token. */
    public static final int ERROR_AUTH = 40100;
    /** The account has two-step verification and the request carries no code. */
    public static final int ERROR_TWO_STEP = 40101;
    /** The access token expired; refresh it. */
    public static final int ERROR_TOKEN_EXPIRED = 40103;
    /** No such computer, token or session. */
    public static final int ERROR_NOT_FOUND = 40400;
    /** The refresh token was revoked: signed out elsewhere. */
    public static final int ERROR_REVOKED = 41403;

    private DiscoveryErrorInfo error;
    private JsonElement data;
    private FulongCommandJson command;

    public FulongResponse(DiscoveryErrorInfo error, JsonElement data, FulongCommandJson command) {
        this.error = error;
        this.data = data;
        this.command = command;
    }

    public DiscoveryErrorInfo getError() {
        return error;
    }

    public JsonElement getData() {
        return data;
    }

    public FulongCommandJson getCommandJson() {
        return command;
    }
}
