/*
 * Carries the outcome of a face-check, made of an error code, a message and a payload, which
 * fastjson turns into JSON through the getters. Every constructor hands its values to an
 * initWithErrorCode overload.
 */
package com.valmeza.intention.bean;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.intention.constants.EsLivingDetectErrorCode;

public class IntentionResult {
    public EsLivingDetectErrorCode code;
    private String msg;
    private Object data;

    public EsLivingDetectErrorCode getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    /**
     * Fields appear in the output under the getter names code, msg and data.
     */
    public String toJSONString() {
        return JSONObject.toJSONString(this);
    }

    public IntentionResult(EsLivingDetectErrorCode code, String msg, String data) {
        initWithErrorCode(code, msg, data);
    }

    public IntentionResult(EsLivingDetectErrorCode code, String msg, Object data) {
        initWithErrorCode(code, msg, data);
    }

    /**
     * With no payload given, data becomes an empty string rather than null.
     */
    public IntentionResult(EsLivingDetectErrorCode code, String msg) {
        initWithErrorCode(code, msg, "");
    }

    public void initWithErrorCode(EsLivingDetectErrorCode code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public void initWithErrorCode(EsLivingDetectErrorCode code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
