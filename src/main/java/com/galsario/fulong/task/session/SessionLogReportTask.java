package com.galsario.fulong.task.session;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.session.SessionLogRequest;
import com.galsario.fulong.task.FulongTask;

/**
 * Reports a finished session to the cloud.
 */
public class SessionLogReportTask extends FulongTask {
    private final Builder builder;

    private SessionLogReportTask(Builder builder) {
        super(builder.config);
        this.builder = builder;
    }

    @Override
    protected ApiRequest createRequest() {
        return new SessionLogRequest(getConfig(), builder.osType, builder.connType, builder.sessionType,
                builder.result, builder.email, builder.macUid, builder.logId);
    }

    public static class Builder {
        private final ApiConfig config;
        private String osType;
        private String connType;
        private String sessionType;
        private SessionLogRequest.Result result;
        private String email;
        private String macUid;
        private String logId;

        public Builder(ApiConfig config) {
            this.config = config;
        }

        public Builder setOsType(String osType) {
            this.osType = osType;
            return this;
        }

        public Builder setConnType(String connType) {
            this.connType = connType;
            return this;
        }

        public Builder setSessionType(String sessionType) {
            this.sessionType = sessionType;
            return this;
        }

        public Builder setResult(SessionLogRequest.Result result) {
            this.result = result;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setMacUid(String macUid) {
            this.macUid = macUid;
            return this;
        }

        public Builder setLogId(String logId) {
            this.logId = logId;
            return this;
        }

        public SessionLogReportTask build() {
            return new SessionLogReportTask(this);
        }
    }
}
