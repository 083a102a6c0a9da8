package com.alderel.wxpay;

/**
 * Called once with the result of a WeChat payment request.
 */
public interface WxCallBack {
    void callBack(CallBackBean callBackBean);
}
