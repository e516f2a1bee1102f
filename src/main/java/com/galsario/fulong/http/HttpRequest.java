package com.galsario.fulong.http;

import com.galsario.fulong.json.FulongCustomHttpHeader;
import com.galsario.fulong.util.UrlUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the URL, headers and body for one call. A subclass overrides getMethod and getContentType
 * to change the verb or encoding.
 */
public class HttpRequest {

    private String baseUrl;
    private String path;
    private String subPath;

    private final Map<String, String> queryParams = new HashMap<String, String>();
    private final Map<String, String> formParams = new HashMap<String, String>();

    private String body;
    /**
     * This charset is used both for URL-encoding parameters and for turning a string body into
     * bytes.
     */
    private String charset = "UTF8";  // default charset
    private String authorization, userAgent, language, referer;
    private String devUuid; // optional UUID of a device sent in request header

    private FulongCustomHttpHeader customHeader;

    public enum HttpMethod {
        GET, POST, PUT, DELETE,
    }

    public HttpRequest() {}

    /**
     * GET unless a subclass overrides it. Only GET, POST, PUT and DELETE are accepted when the
     * connection is opened.
     */
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public HttpRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpRequest setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getAuthorization() {
        return authorization;
    }

    public HttpRequest setAuthorization(String authorization) {
        this.authorization = authorization;
        return this;
    }

    public String getLanguage2() {
        return language;
    }

    public HttpRequest setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getDevUuid() {
        return devUuid;
    }

    public HttpRequest setDevUuid(String devUuid) {
        this.devUuid = devUuid;
        return this;
    }

    public FulongCustomHttpHeader getCustomHeader() {
        return customHeader;
    }

    public HttpRequest setCustomHeader(FulongCustomHttpHeader customHeader) {
        this.customHeader = customHeader;
        return this;
    }

    public String getReferer() {
        return referer;
    }

    public HttpRequest setReferer(String referer) {
        this.referer = referer;
        return this;
    }

    public HttpRequest setSubPath(String path) {
        this.subPath = path;
        return this;
    }

    public HttpRequest addQueryParam(String name, String value) {
        queryParams.put(name, value);
        return this;
    }

    /**
     * Appends path, then subPath, each only when non-empty, then the query string. Returns null
     * when the result is not a valid URL.
     */
    public URL buildUrl() {
        StringBuilder sb = new StringBuilder(baseUrl);
        if (!UrlUtils.isEmpty(path)) {
            sb.append(File.separator);
            sb.append(path);
        }
        if (!UrlUtils.isEmpty(subPath)) {
            sb.append(File.separator);
            sb.append(subPath);
        }
        StringBuilder url = new StringBuilder(UrlUtils.normalizeSlashes(sb.toString()));
        try {
            // Parameters come from a HashMap, so their order in the query is unspecified.
            String queryString = encodeParams(queryParams, charset);
            if (!UrlUtils.isEmpty(queryString)) {
                url.append("?");
                url.append(queryString);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        URL urlObj = null;
        try {
            urlObj = new URL(url.toString());
            return urlObj;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public HttpRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public HttpRequest addFormParam(String key, String value) {
        if (UrlUtils.isEmpty(key)) {
            return this;
        }
        formParams.put(key, value);
        return this;
    }

    /**
     * A non-empty body takes precedence, and form parameters are then ignored.
     */
    public byte[] getBodyBytes() throws UnsupportedEncodingException {
        if (!UrlUtils.isEmpty(body)) return body.getBytes(charset);
        return encodeParams(formParams, charset).getBytes();
    }

    public String getQueryString() throws UnsupportedEncodingException {
        return encodeParams(queryParams, charset);
    }

    /**
     * Names and values are URL-encoded, so "a b" becomes "a+b". Entries with an empty name or a
     * null value produce no name=value pair.
     */
    private String encodeParams(Map<String, String> params, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String name : params.keySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            String value = params.get(name);
            if (UrlUtils.isEmpty(name) || value == null) {
                continue;
            }
            sb.append(URLEncoder.encode(name, charset));
            sb.append("=");
            sb.append(URLEncoder.encode(value, charset));
        }
        return sb.toString();
    }

    /**
     * Fixed form encoding, which matches the body that getBodyBytes builds from form parameters.
     */
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
