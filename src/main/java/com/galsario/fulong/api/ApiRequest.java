/*
 * Base class for the Fulong API calls. The constructor fills the shared HTTP settings from an
 * ApiConfig: custom headers, a base URL under /api/fulong/v3/, device id, user agent, language and
 * authorization. Subclasses then override the base URL, sub path, parameters, method and the small
 * descriptor methods. When the HTTP client finishes, handleResult wraps the raw result in an
 * ApiResponse typed by getResponseType and isPublic, reduces it to a result code and passes both
 * to the registered callback. The config object is held, not copied, so signRequest changes the
 * server URL seen by any later request built from it.
 */
package com.galsario.fulong.api;

import com.google.gson.JsonElement;
import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.http.HttpClientBase;
import com.galsario.fulong.http.HttpRequest;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.util.UrlUtils;

import java.lang.reflect.Type;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiRequest extends HttpRequest implements HttpClientBase.ResultHandler {
    protected static final Logger LOG = LoggerFactory.getLogger("ST-Fulong");

    private final ApiConfig config;
    private ResultCallback listener;

    public ApiRequest(ApiConfig config) {
        this.config = config;
        //set custom headers
        this.setCustomHeader( config.getCustomHeader() );

        // Common configuration
        this.setBaseUrl(this.config.getServerUrl().toString() + "/api/fulong/v3/");
        this.setDevUuid(this.config.getDevUuid());
        this.setUserAgent(config.getUserAgent());
        // The language tag is language-country from the default locale, e.g. "en-US"; an empty
        // country leaves a trailing dash such as "en-".
        this.setLanguage(java.util.Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

        // requiresAuth is a virtual call made from this constructor, so a subclass override runs
        // before the subclass fields are set and must not read them; every override here returns a
        // constant.
        if(requiresAuth()) {
            this.setAuthorization(this.config.getAuth().getToken());
        } else {
            this.setAuthorization(null);
        }
    }

    /**
     * Receives a finished request: requestCode echoes the client's code, result is 2 on success
     * and 1 otherwise, and the returned boolean becomes handleResult's return value.
     */
    public interface ResultCallback {
        public boolean onResult(int requestCode, ApiRequest request, int result, ApiResponse response);
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public ApiConfig getConfig() {
        return config;
    }

    /**
     * Type the response body is parsed into; defaults to a generic JsonElement, and subclasses
     * narrow it to their own JSON model.
     */
    public Type getResponseType() {
        return JsonElement.class;
    }

    public Boolean isPublic() {
        return false;
    }

    /**
     * Default 0; each subclass returns its own fixed code so one callback can tell the requests
     * apart.
     */
    public int getRequestCode() {
        return 0;
    }

    public boolean requiresAuth(){ return true;}

    public String getActionName(){ return null;}

    @Override
    public boolean handleResult(int requestCode, HttpClientBase.HttpResult httpResult) {
        ApiResponse response = new ApiResponse(httpResult, getResponseType(), isPublic());

        // 2: HTTP success without an error in the response, 1: anything else
        int result;
        if(httpResult.getResultCode() == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && !response.hasError()) {
            result = 2;
        } else {
            result = 1;
        }

        // With no listener set, the response is dropped and false is returned.
        return listener != null ? listener.onResult(requestCode, this, result, response) : false;
    }
    @Override
    public void signRequest(String auth, int seed) {
        config.setServerUrl(UrlUtils.toHttpUrl(auth + ":" + seed));
    }

    @Override
    public String toString(){
        return String.format(java.util.Locale.US, "", this.getClass().getSimpleName(),
                this.getClass().hashCode());
    }
}
