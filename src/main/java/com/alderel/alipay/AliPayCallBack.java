package com.alderel.alipay;

/**
 * Called once on the main thread with the result of an Alipay order.
 */
public interface AliPayCallBack {
    void callBack(CallBackBean callBackBean);
}
