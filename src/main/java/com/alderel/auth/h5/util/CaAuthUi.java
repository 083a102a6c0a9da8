/*
 * Static launchers that open the SDK's web activities from a caller's Activity, with
 * AppWebActivity for app pages and AuthWebActivity for authentication. Each launcher packs the URL
 * and any optional values into Intent extras. Overloads that take an AuthCallBack start the
 * activity with startActivity, except openPageActivityWithParams. Overloads without a callback use
 * startActivityForResult, so the caller's onActivityResult sees request code 1, 5 or 6.
 */
package com.alderel.auth.h5.util;

import android.app.Activity;
import android.content.Intent;

import com.alderel.auth.h5.ui.AppWebActivity;
import com.alderel.auth.h5.ui.AuthWebActivity;

public class CaAuthUi {

    /**
     * Static, so one callback is shared by every caller for the life of the process; this class
     * only declares it.
     */
    public static AuthCallBack appCaCallBack;

    public static void startAppActivity(Activity activity, String url, AuthCallBack callBack) {
        // This instance is built only to receive the callback and to name the class for the
        // Intent; Android creates its own instance when the Intent starts.
        AppWebActivity appWebActivity = new AppWebActivity();
        appWebActivity.setAuthCallBack(callBack);
        Intent intent = new Intent(activity, appWebActivity.getClass());
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    public static void startAppActivity(Activity activity, String url, boolean reload, AuthCallBack callBack) {
        AppWebActivity appWebActivity = new AppWebActivity();
        appWebActivity.setAuthCallBack(callBack);
        Intent intent = new Intent(activity, appWebActivity.getClass());
        intent.putExtra("url", url);
        // Adds reloadPage; the shorter overload leaves this extra out entirely.
        intent.putExtra("reloadPage", reload);
        activity.startActivity(intent);
    }

    public static void startAuthActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, AuthWebActivity.class);
        intent.putExtra("url", url);
        // Request code 1 is also used by the five-argument overload without a callback, so
        // onActivityResult cannot tell the two apart by code.
        activity.startActivityForResult(intent, 1);
    }

    public static void openPageActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, AuthWebActivity.class);
        intent.putExtra("url", url);
        // Code 5 separates a plain page result from the auth result code 1.
        activity.startActivityForResult(intent, 5);
    }

    public static void startAuthActivity(Activity activity, String url, boolean isIss, AuthCallBack callBack) {
        AuthWebActivity authWebActivity = new AuthWebActivity();
        authWebActivity.setAuthCallBack(callBack);
        Intent intent = new Intent(activity, authWebActivity.getClass());
        intent.putExtra("url", url);
        // isIss travels under the key mode, the same text as CommonConst.JS_PARAM_MODE.
        intent.putExtra("mode", isIss);
        activity.startActivity(intent);
    }

    public static void startAuthActivity(Activity activity, String url, String name, String idNumber, String phone, AuthCallBack callBack) {
        AuthWebActivity authWebActivity = new AuthWebActivity();
        authWebActivity.setAuthCallBack(callBack);
        Intent intent = new Intent(activity, authWebActivity.getClass());
        intent.putExtra("url", url);
        // The identity values go under the same keys, in the same order, as
        // CommonConst.USER_INFO_LIST.
        intent.putExtra("name", name);
        intent.putExtra("idNumber", idNumber);
        intent.putExtra("phone", phone);
        activity.startActivity(intent);
    }

    public static void startAuthActivity(Activity activity, String url, String name, String idNumber, String phone) {
        Intent intent = new Intent(activity, AuthWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("name", name);
        intent.putExtra("idNumber", idNumber);
        intent.putExtra("phone", phone);
        activity.startActivityForResult(intent, 1);
    }

    public static void openPageActivityWithParams(Activity activity, String url, String params, AuthCallBack callBack) {
        AppWebActivity appWebActivity = new AppWebActivity();
        appWebActivity.setAuthCallBack(callBack);
        Intent intent = new Intent(activity, appWebActivity.getClass());
        intent.putExtra("url", url);
        intent.putExtra("openPage", true);
        // params is passed through unparsed, beside an openPage flag set to true.
        intent.putExtra("paramMapJson", params);
        // The only callback overload that also requests a result, with code 6.
        activity.startActivityForResult(intent, 6);
    }
}
