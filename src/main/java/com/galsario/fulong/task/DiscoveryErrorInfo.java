package com.galsario.fulong.task;

/**
 * Why a request failed: the server's error object of the answer envelope ({"code", "message",
 * "detail"}), or the HTTP status and message when no envelope came back.
 */
public class DiscoveryErrorInfo {
    private Integer code;
    private String message;
    private String detail;

    public DiscoveryErrorInfo(Integer code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return "DiscoveryErrorInfo{code=" + code + ", message=" + message + ", detail=" + detail + "}";
    }
}
