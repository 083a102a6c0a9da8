/* Stand-in for the Alipay SDK's AuthTask (the SDK is not served): only the member CaAuthSdk calls.
   Nobody signs in here: it answers Alipay's result code 6001 (the user left the sign-in). */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {

    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
