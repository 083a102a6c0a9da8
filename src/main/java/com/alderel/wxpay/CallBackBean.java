package com.alderel.wxpay;

/**
 * A payment's result: code 0 only for a paid order, its message and data.
 */
public class CallBackBean {
    private int code;
    private String msg;
    private String data;

    public CallBackBean(int code, String msg, String data) {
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
