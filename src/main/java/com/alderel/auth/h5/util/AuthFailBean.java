/*
 * Holds three strings that are set once in the constructor and have no setters. toString joins
 * them on one line.
 */
package com.alderel.auth.h5.util;

/**
 * What AuthCallBack.authFail gets: the failure's code, message and domain.
 */
public class AuthFailBean {
    private String code;
    private String msg;
    private String domain;

    public AuthFailBean(String code, String msg, String domain) {
        this.code = code;
        this.msg = msg;
        this.domain = domain;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        // A null field prints as "null", from Java string concatenation.
        return "code=" + code + " msg=" + msg + " domain=" + domain;
    }
}
