package com.alderel.ifaa.utils;

/**
 * Called once with the result of a biometric register, auth or unregister.
 */
public interface IFaaCallBack {
    void result(IfaaResultBean ifaaResultBean);
}
