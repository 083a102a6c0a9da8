package com.alderel.ifaa.utils;

/**
 * A face check's result: code "0" with the verify message, or "-1" with the failure.
 */
public class LivingInitResultBean {
    private String code;
    private String data;

    public LivingInitResultBean(String code, String data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
