package com.galsario.fulong.response;

import com.galsario.fulong.GsonHolder;
import com.galsario.fulong.http.HttpClientBase;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One answer of the cloud API read from its HTTP result: the envelope, and its "data" as the type the
 * request expects. A public answer (a plain file, not an API call) keeps its text as it came.
 */
public class ApiResponse {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");

    private final HttpClientBase.HttpResult httpResult;
    private FulongResponse envelope;
    private Object result;
    private boolean malformed;

    public ApiResponse(HttpClientBase.HttpResult httpResult, Type type, Boolean isPublic) {
        this.httpResult = httpResult;
        String content = httpResult.getContent();
        if (content == null || Boolean.TRUE.equals(isPublic)) {
            return;
        }
        try {
            envelope = GsonHolder.getInstance().fromJson(content, FulongResponse.class);
            if (envelope == null) {
                malformed = true;
            } else if (envelope.getError() == null && envelope.getData() != null) {
                result = GsonHolder.getInstance().fromJson(envelope.getData(), type);
            }
        } catch (JsonParseException e) {
            logger.error("malformed answer: {}", e.getMessage());
            malformed = true;
        }
    }

    /** True unless the server answered 200 with an envelope that reports no error. */
    public boolean hasError() {
        return httpResult.getHttpCode() != 200 || malformed || (envelope != null && envelope.getError() != null);
    }

    /** The body was not an answer envelope, or its data did not fit the expected type. */
    public boolean isMalformed() {
        return malformed;
    }

    public FulongResponse getEnvelope() {
        return envelope;
    }

    @SuppressWarnings("unchecked")
    public <T> T getResult() {
        return (T) result;
    }

    public String getContent() {
        return httpResult.getContent();
    }

    public HttpClientBase.HttpResult getHttpResult() {
        return httpResult;
    }
}
