package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.BeStatusRequest;
import com.galsario.fulong.api.SignInRequest;
import com.galsario.fulong.api.request.FeaturesRequest;
import com.galsario.fulong.api.request.InitSrsRequest;
import com.galsario.fulong.api.request.PolicySrcRequest;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.json.FulongFeaturesJson;
import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.fulong.json.FulongPolicySRCJson;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.response.FulongResponse;
import com.galsario.fulong.xml.FulongInfoXML;

import java.util.List;

/**
 * Signs in and sets up the session: verifies the credentials (with a two-step code when the account
 * asks for one), registers this device, syncs its policy, reads the features and the back-end
 * notices. Status 20 means the account wants a two-step code: sign in again with setTwoStepInfo.
 */
public class FulongLoginTask extends FulongTask {
    private final Builder builder;
    private FulongVerifyJson verifyJson;
    private FulongPolicySRCJson policy;
    private FulongFeaturesJson featuresJson;
    private FulongNotificationJson notificationJson;

    private FulongLoginTask(Builder builder) {
        super(builder.config);
        this.builder = builder;
    }

    @Override
    protected ApiRequest createRequest() {
        ApiConfig config = getConfig();
        String refreshToken = config.getAuth().getRefreshToken();
        if (builder.freshLogin) {
            config.getAuth().set(null, null, config.getAuth().getAuthInfo());
        }
        SignInRequest.Builder signIn = new SignInRequest.Builder(config, builder.autoLogin);
        if (builder.twoStepCode != null) {
            signIn.setSecurity(builder.twoStepMethod, builder.twoStepCode, builder.trustDevice);
        }
        if (!builder.freshLogin && refreshToken != null) {
            signIn.setRefreshToken(refreshToken);
        }
        return signIn.build();
    }

    @Override
    protected ApiRequest onSuccess(ApiRequest sent, ApiResponse response) {
        ApiConfig config = getConfig();
        if (sent instanceof SignInRequest) {
            verifyJson = response.getResult();
            config.getAuth().set(verifyJson.getToken(), verifyJson.getRefreshToken(), verifyJson.getAuthInfo());
            InitSrsRequest.Builder init = new InitSrsRequest.Builder(config);
            if (builder.host != null) {
                init.setOnPremiseHost(builder.host + ":" + builder.port);
            }
            return init.build();
        }
        if (sent instanceof InitSrsRequest && builder.policy != null) {
            return new PolicySrcRequest.Builder(config, builder.policy).build();
        }
        if (sent instanceof InitSrsRequest || sent instanceof PolicySrcRequest) {
            if (sent instanceof PolicySrcRequest) {
                policy = response.getResult();
            }
            return new FeaturesRequest(config);
        }
        if (sent instanceof FeaturesRequest) {
            featuresJson = response.getResult();
            return new BeStatusRequest(config);
        }
        if (!response.hasError()) {
            List<FulongInfoXML> notices = FulongInfoXML.parse(response.getContent());
            if (!notices.isEmpty()) {
                notificationJson = new FulongNotificationJson(notices.get(0));
            }
        }
        return null;
    }

    /** The back-end notices are read if they can be; without them the sign-in still stands. */
    @Override
    protected boolean isRequired(ApiRequest request) {
        return !(request instanceof BeStatusRequest);
    }

    public FulongVerifyJson getVerifyJson() {
        return verifyJson;
    }

    public FulongNotificationJson getNotificationJson() {
        return notificationJson;
    }

    public FulongPolicySRCJson getPolicy() {
        return policy;
    }

    public FulongFeaturesJson getFeaturesJson() {
        return featuresJson;
    }

    public String getMessage() {
        return getErrorInfo() != null ? getErrorInfo().getMessage() : null;
    }

    /** Why a two-step code is wanted (status 20), else null. */
    public DiscoveryErrorInfo get2SVError() {
        return getStatus() == 20 ? getErrorInfo() : null;
    }

    /** The two-step method the account uses, as the server named it with status 20. */
    public String get2SVMethod() {
        FulongResponse response = getResponse();
        FulongCommandJson command = response != null ? response.getCommandJson() : null;
        return command != null ? command.get2SVMethod() : null;
    }

    public static class Builder {
        private final ApiConfig config;
        private final boolean autoLogin;
        private boolean freshLogin;
        private String twoStepMethod;
        private String twoStepCode;
        private boolean trustDevice;
        private FulongPolicySRCJson policy;
        private String host;
        private Integer port;

        public Builder(ApiConfig config, boolean autoLogin) {
            this.config = config;
            this.autoLogin = autoLogin;
        }

        /** A sign-in the user typed: earlier tokens are dropped, not reused. */
        public Builder setFreshLogin(boolean freshLogin) {
            this.freshLogin = freshLogin;
            return this;
        }

        /** The two-step method and code, and whether this device is trusted from now on. */
        public Builder setTwoStepInfo(String method, String code, boolean trustDevice) {
            this.twoStepMethod = method;
            this.twoStepCode = code;
            this.trustDevice = trustDevice;
            return this;
        }

        public Builder setPolicy(FulongPolicySRCJson policy) {
            this.policy = policy;
            return this;
        }

        /** The on-premise server this device is registered with, if it is one. */
        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(Integer port) {
            this.port = port;
            return this;
        }

        public FulongLoginTask build() {
            return new FulongLoginTask(this);
        }
    }
}
