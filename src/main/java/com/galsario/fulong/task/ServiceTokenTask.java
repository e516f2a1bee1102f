package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.GsonHolder;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.TokenInfoRequest;
import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.fulong.response.ApiResponse;
import com.google.gson.JsonElement;

/**
 * Asks for the service token of a session with a computer: by the computer's id (category 4) or by
 * the token someone shared (category 3).
 */
public class ServiceTokenTask extends FulongTask {
    private final TokenInfoRequest.Builder request;
    private FulongServiceTokenJson tokenJson;

    private ServiceTokenTask(ApiConfig config, TokenInfoRequest.Builder request) {
        super(config);
        this.request = request;
    }

    @Override
    protected ApiRequest createRequest() {
        return request.build();
    }

    @Override
    protected ApiRequest onSuccess(ApiRequest sent, ApiResponse response) {
        JsonElement data = response.getResult();
        tokenJson = GsonHolder.getInstance().fromJson(data, FulongServiceTokenJson.class);
        return null;
    }

    public FulongServiceTokenJson getTokenJson() {
        return tokenJson;
    }

    public static class Builder {
        private final ApiConfig config;
        private final TokenInfoRequest.Builder request;

        public Builder(ApiConfig config, String id) {
            this.config = config;
            this.request = new TokenInfoRequest.Builder(config, id);
        }

        public Builder setCategory(Integer category) {
            request.setCategory(category);
            return this;
        }

        /** The kind of session wanted ("remote", "file" ...) where the computer runs several at once. */
        public Builder setSessionTypeName(String sessionType) {
            request.setMultiSession(sessionType);
            return this;
        }

        public ServiceTokenTask build() {
            return new ServiceTokenTask(config, request);
        }
    }
}
