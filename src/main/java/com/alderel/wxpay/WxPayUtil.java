package com.alderel.wxpay;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Builds the WeChat PayReq and sends it through the WeChat SDK. The SDK refuses to send without the
 * WeChat app, and the callback then gets the failure.
 */
public class WxPayUtil {

    private static volatile WxPayUtil instance;

    public static WxPayUtil getInstance() {
        if (instance == null) {
            synchronized (WxPayUtil.class) {
                if (instance == null) {
                    instance = new WxPayUtil();
                }
            }
        }
        return instance;
    }

    public void wxPay(Activity activity, String partnerId, String prepayId, String nonceStr, String timeStamp,
                      String packageValue, String sign, WxCallBack callBack) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, null);
        PayReq req = new PayReq();
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageValue;
        req.sign = sign;
        if (api.sendReq(req)) {
            callBack.callBack(new CallBackBean(0, "支付请求已发送", prepayId));
        } else {
            callBack.callBack(new CallBackBean(-1, "微信支付请求发送失败", ""));
        }
    }
}
