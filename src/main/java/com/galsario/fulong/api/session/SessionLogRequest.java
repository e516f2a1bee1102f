package com.galsario.fulong.api.session;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;

/**
 * Reports a finished session: which computer, how it was connected and how it ended.
 */
public class SessionLogRequest extends ApiRequest {
    public enum Result {
        SUCCESS(1);

        private final int code;

        Result(int code) {
            this.code = code;
        }
    }

    public SessionLogRequest(ApiConfig config, String osType, String connType, String sessionType, Result result,
                             String email, String macUid, String logId) {
        super(config);
        setSubPath("session_log");
        addFormParam("dev_uuid", config.getDevUuid());
        addFormParam("os_type", osType);
        addFormParam("conn_type", connType);
        addFormParam("session_type", sessionType);
        addFormParam("result", result != null ? String.valueOf(result.code) : null);
        addFormParam("email", email);
        addFormParam("mac_uid", macUid);
        addFormParam("log_id", logId);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public int getRequestCode() {
        return 48;
    }

    @Override
    public String getActionName() {
        return "session_log";
    }
}
