/*
 * Holds the state and code as set in the constructor, read-only afterwards. toString shows a null
 * field as "null".
 */
package com.alderel.auth.h5.util;

/**
 * What AuthCallBack.authResult gets: the auth page's state and code.
 */
public class AuthResultBean {
    private String state;
    private String code;

    public AuthResultBean(String state, String code) {
        this.state = state;
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "state=" + state + " code=" + code;
    }
}
