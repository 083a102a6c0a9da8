package com.alderel.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Runs an Alipay order through the Alipay SDK off the main thread and calls back on the main
 * thread. Only resultStatus 9000 is a paid order.
 */
public class AliPayUtil {

    private static volatile AliPayUtil instance;

    public static AliPayUtil getInstance() {
        if (instance == null) {
            synchronized (AliPayUtil.class) {
                if (instance == null) {
                    instance = new AliPayUtil();
                }
            }
        }
        return instance;
    }

    public void aliPay(final Activity activity, final String orderString, final AliPayCallBack callBack) {
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderString, true);
            String status = result.get("resultStatus");
            final CallBackBean bean = "9000".equals(status)
                    ? new CallBackBean(0, "支付成功", result.get("result"))
                    : new CallBackBean(-1, "支付失败: " + status + " " + result.get("memo"), "");
            activity.runOnUiThread(() -> callBack.callBack(bean));
        }, "alipay").start();
    }
}
