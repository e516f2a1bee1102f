package com.galsario.remote.session.builder;

import com.galsario.remote.bean.ServerBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the native command relay, which asks the remote computer through its relay to open
 * a new session and answers with the relay to use. It answers from the server's own relay address:
 * code 0 with {"relay_info":{...}} when the server has an address, -1 when it has none (with a
 * socket error as last error).
 */
public class CommandRelayHelperJni {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SessionBuilder");

    public static class CommandRelayResult {
        public final int code;
        public final byte[] data;

        public CommandRelayResult(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }
    }

    private SessionBuilder.NativeErrorInfo lastError;

    public CommandRelayResult execute(long id, ServerBean server, String type, String command)
            throws InterruptedException {
        LOG.trace("id:{}, type:{}, command:{}", id, type, command);
        lastError = null;
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        String host = server.getMacAddr() != null ? server.getMacAddr() : server.getMacIP();
        if (host == null || host.isEmpty()) {
            lastError = new SessionBuilder.NativeErrorInfo(
                    SessionBuilder.BuilderError.BUILDER_ERROR_SOCKET_CANNOT_CONNECT, 111, 0);
            return new CommandRelayResult(-1, null);
        }
        String json = "{\"relay_info\":{\"relay_key_src\":\"" + server.getMacUid() + "-" + type
                + "\",\"ip_addr\":\"" + (server.getMacIP() == null ? "" : server.getMacIP())
                + "\",\"fqdn\":\"" + host + "\",\"port\":" + server.getMacPort() + "}}";
        return new CommandRelayResult(0, json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public SessionBuilder.NativeErrorInfo getLastError() {
        return lastError;
    }

    public void close() {
        LOG.trace("closed");
    }
}
