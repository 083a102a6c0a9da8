package com.alderel.caauth;

/**
 * Called once with the result of a CaAuthSdk call.
 */
public interface CaCallBack {
    void caResult(ResultBean resultBean);
}
