package com.alderel.auth.h5.util;

import com.alderel.dao.Cert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the JSON that the bridge hands back to the page. Every answer shares one envelope:
 * {"code": 0 on success or the failure code, "msg": ..., "data": ..., "callbackId": ...}; each
 * method's name says which of these fields it carries, plus "authCode", "mobileToken" or
 * "resultCode" where the name asks for them.
 */
public class JsonUtil {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = -1;

    private static JSONObject envelope(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put(CommonConst.NATIVE_PARAM_CODE, code);
            json.put(CommonConst.NATIVE_PARAM_MSG, msg == null ? "" : msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static JSONObject with(JSONObject json, String key, Object value) {
        try {
            json.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static JSONObject map(String[] keys, String[] values) {
        JSONObject data = new JSONObject();
        for (int i = 0; i < keys.length; i++) {
            with(data, keys[i], values != null && i < values.length ? values[i] : "");
        }
        return data;
    }

    /**
     * The script callback('answer') that hands an answer to the page's callback: backslashes,
     * quotes and line ends in the answer are escaped, so the callback gets it as it was built.
     */
    public static String callbackScript(String callback, String answer) {
        return callback + "('" + answer.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "')";
    }

    public static String getJsonFail(String msg) {
        return envelope(CODE_FAIL, msg).toString();
    }

    /**
     * The failure code comes as text, as the device reports it; one that is not a number gives -1.
     */
    public static String getJsonFail(String msg, String code) {
        return envelope(toCode(code), msg).toString();
    }

    private static int toCode(String code) {
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return CODE_FAIL;
        }
    }

    public static String getJsonFailWithCode(String msg, int code) {
        return envelope(code, msg).toString();
    }

    public static String getJsonFailWithData(String msg, String data) {
        return with(envelope(CODE_FAIL, msg), CommonConst.NATIVE_PARAM_DATA, data).toString();
    }

    /**
     * The reason goes after the message, and data carries the rest, as in the two-argument form.
     */
    public static String getJsonFailWithData(String msg, String reason, String data) {
        return with(envelope(CODE_FAIL, msg + ": " + reason), CommonConst.NATIVE_PARAM_DATA, data).toString();
    }

    /**
     * A failed pin operation: the device's code, the data and the error codes of earlier tries.
     */
    public static String getJsonFailWithData(String msg, String code, String data, String errorCodes) {
        return with(with(envelope(toCode(code), msg), CommonConst.NATIVE_PARAM_DATA, data), "errorCodes", errorCodes).toString();
    }

    /**
     * A failed generateP10: its message, the device's error code and the codes of earlier tries.
     */
    public static String getJsonFailWithErrorList(String msg, String errorCode, String errorCodes) {
        return with(envelope(CODE_FAIL, msg), CommonConst.NATIVE_PARAM_DATA,
                map(new String[]{CommonConst.JS_PARAM_ERROR_CODE, "errorCodes"}, new String[]{errorCode, errorCodes})).toString();
    }

    public static String getJsonFailWithCallBackIdAndCode(String msg, String callbackId, int code) {
        return with(envelope(code, msg), CommonConst.JS_PARAM_CALLBACK_ID, callbackId).toString();
    }

    public static String getJsonFailWithCodeSync(int code, String msg, String callbackId) {
        return with(envelope(code, msg), CommonConst.JS_PARAM_CALLBACK_ID, callbackId).toString();
    }

    public static String getJsonFailWithoutDataWithCode(String callbackId) {
        return with(envelope(CODE_FAIL, "认证失败"), CommonConst.JS_PARAM_CALLBACK_ID, callbackId).toString();
    }

    public static String getJsonSuccess(String msg, String key, String value) {
        return with(envelope(CODE_SUCCESS, msg), CommonConst.NATIVE_PARAM_DATA, map(new String[]{key}, new String[]{value})).toString();
    }

    public static String getJsonListSuccess(String msg, String[] keys, String[] values) {
        return with(envelope(CODE_SUCCESS, msg), CommonConst.NATIVE_PARAM_DATA, map(keys, values)).toString();
    }

    public static String getSingleJsonListSuccess(String msg, String key, String[] list) {
        return with(envelope(CODE_SUCCESS, msg), CommonConst.NATIVE_PARAM_DATA,
                with(new JSONObject(), key, new JSONArray(java.util.Arrays.asList(list)))).toString();
    }

    /**
     * Each cert carries its container, its certificates and its user info; never a key or a pin.
     */
    public static String getCertListSuccess(String msg, String key, List<Cert> certs) {
        JSONArray array = new JSONArray();
        for (Cert cert : certs) {
            array.put(map(new String[]{"containerId", "signCert", "encryptCert", "userInfo"},
                    new String[]{cert.getContainerId(), cert.getSignCert(), cert.getEncryptCert(), cert.getUserInfo()}));
        }
        return with(envelope(CODE_SUCCESS, msg), CommonConst.NATIVE_PARAM_DATA, with(new JSONObject(), key, array)).toString();
    }

    public static String getJsonSuccessWithoutData(String msg) {
        return envelope(CODE_SUCCESS, msg).toString();
    }

    public static String getJsonSuccessWithoutKey(String msg, String data) {
        return with(envelope(CODE_SUCCESS, msg), CommonConst.NATIVE_PARAM_DATA, data).toString();
    }

    public static String getJsonSuccessWithoutKey(String msg, JSONObject data) {
        return with(envelope(CODE_SUCCESS, msg), CommonConst.NATIVE_PARAM_DATA, data).toString();
    }

    public static String getJsonSuccessWithCallBackId(String msg, String data, String callbackId) {
        return with(with(envelope(CODE_SUCCESS, msg), CommonConst.NATIVE_PARAM_DATA, data), CommonConst.JS_PARAM_CALLBACK_ID, callbackId).toString();
    }

    public static String getJsonSuccessWithCallBackIdLiving(String msg, String data, String callbackId) {
        return getJsonSuccessWithCallBackId(msg, data, callbackId);
    }

    public static String getJsonSuccessWithoutDataWithCallBackId(String msg, String callbackId) {
        return with(envelope(CODE_SUCCESS, msg), CommonConst.JS_PARAM_CALLBACK_ID, callbackId).toString();
    }

    public static String getJsonSuccessWithoutDataWithCallBackIdAndAuthCode(String msg, String callbackId, String authCode) {
        return with(with(envelope(CODE_SUCCESS, msg), CommonConst.JS_PARAM_CALLBACK_ID, callbackId), CommonConst.NATIVE_PARAM_AUTH_CODE, authCode).toString();
    }

    public static String getJsonSuccessWithoutDataWithCallBackIdAndMobileToken(String msg, String callbackId, String mobileToken) {
        return with(with(envelope(CODE_SUCCESS, msg), CommonConst.JS_PARAM_CALLBACK_ID, callbackId), "mobileToken", mobileToken).toString();
    }

    /**
     * The code that the auth page reported travels as "resultCode" beside the envelope's own code.
     */
    public static String getJsonSuccessWithoutDataWithResultCode(int code, String resultCode, String callbackId) {
        return with(with(envelope(code, "认证完成"), "resultCode", resultCode), CommonConst.JS_PARAM_CALLBACK_ID, callbackId).toString();
    }

    public static String getJsonWithCallBackIdWithoutData(int code, String msg, String callbackId) {
        return with(envelope(code, msg), CommonConst.JS_PARAM_CALLBACK_ID, callbackId).toString();
    }

    public static String getJsonWithCallBackIdAndData(int code, String msg, String data, String callbackId) {
        return with(with(envelope(code, msg), CommonConst.NATIVE_PARAM_DATA, data), CommonConst.JS_PARAM_CALLBACK_ID, callbackId).toString();
    }

    public static String getJsonWithCallBackIdWithData(int code, String msg, String token, String ifaaAuthInfo, String callbackId) {
        JSONObject data = map(new String[]{CommonConst.JS_PARAM_TOKEN, "ifaaAuthInfo"}, new String[]{token, ifaaAuthInfo});
        return with(with(envelope(code, msg), CommonConst.NATIVE_PARAM_DATA, data), CommonConst.JS_PARAM_CALLBACK_ID, callbackId).toString();
    }
}
