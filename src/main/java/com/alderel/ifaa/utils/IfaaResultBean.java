package com.alderel.ifaa.utils;

/**
 * A biometric result: code 0 for success, its message, its data (the IFAA token after an auth)
 * and the service's access token.
 */
public class IfaaResultBean {
    private int code;
    private String msg;
    private String data;
    private String accessToken = "";

    public IfaaResultBean(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public IfaaResultBean(int code, String msg, String data, String accessToken) {
        this(code, msg, data);
        this.accessToken = accessToken;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
