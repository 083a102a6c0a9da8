package com.alderel.caauth;

/**
 * A CaAuthSdk result: code 0 for success, its message and data.
 */
public class ResultBean {
    private int code;
    private String msg;
    private String data;

    public ResultBean(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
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
}
