/*
 * Collects one API tracking record through setters and renders it as a comma-separated key=value
 * string. Every field starts as an empty string, so unset values render with nothing after '='.
 */
package com.galsario.fulong.tracking;

import com.galsario.fulong.util.UrlUtils;

public class ApiTrackingInfo {
    private String apiCode = "";

    private String result = "";

    private String time = "";
    private String error = "";
    private String code = "";

    /* never set here, always reported as empty */
    private String survey = "";

    /**
     * A null here makes toString throw. Null passed to the other setters renders as "null" through
     * String.format.
     */
    public void setApiCode(String v) {
        apiCode = v;
    }

    public void setResult(String v) {
        result = v;
    }

    public void setTime(String v) {
        time = v;
    }

    public void setError(String v) {
        error = v;
    }

    public void setCode(String v) {
        code = v;
    }

    @Override
    public String toString() {
        // apiCode must be set to something other than "" or "0" before rendering. AssertionError
        // is an Error, so catch (Exception) does not stop it.
        if (UrlUtils.isEmpty(apiCode) || apiCode.equals("0")) {
            throw new AssertionError("API tracking code should not be null or 0");
        }
        // For example, apiCode "12" with everything else unset gives
        // "api=12,r=,t=,error=,code=,svy=".
        return String.format("api=%s,r=%s,t=%s,error=%s,code=%s,svy=%s", apiCode, result, time, error, code, survey);
    }
}
