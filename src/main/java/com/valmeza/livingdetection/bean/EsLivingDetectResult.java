/*
 * Immutable holder of one face-check outcome: the error code enum, a message and a data string,
 * set once in the constructor and read back through the three getters.
 */
package com.valmeza.livingdetection.bean;

import com.valmeza.intention.constants.EsLivingDetectErrorCode;

/**
 * The face engine's answer: its code, message and data.
 */
public class EsLivingDetectResult {
    private EsLivingDetectErrorCode code;
    private String msg;
    private String data;

    public EsLivingDetectResult(EsLivingDetectErrorCode code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public EsLivingDetectErrorCode getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
