/*
 * Lists the outcomes a living-detection run can report and maps their text names back to
 * constants, matching case-insensitively and falling back to ELD_EXCEPTION with an error log for
 * any name it does not recognise.
 */
package com.valmeza.intention.constants;

import com.valmeza.intention.util.MyLog;

/**
 * 用于描述设置识别结果的参数
 */
public enum EsLivingDetectErrorCode {
    /**
     * 识别成功
     */
    ELD_SUCCESS,
    /**
     * 识别失败
     */
    ELD_FAILED,
    /**
     * 识别异常
     */
    ELD_EXCEPTION,

    /**
     * 识别超时
     */
    ELD_TIMEOUT,

    /**
     * 权限问题
     */
    ELD_PERMISSION,

    /**
     * 识别过程中主动取消
     */
    ELD_CANCEL,

    /**
     * 识别过程中主动退出
     */
    ELD_EXIT,
    /**
     * 识别归结值，全部动作在识别指定时间内完成
     */
    ELD_COMPLETE,
    /**
     * 识别归结值，正在处理中，动作还在进行时
     */
    ELD_PROCESS;

    /**
     * Compares value against each constant name in declaration order with compareToIgnoreCase, so
     * "eld_timeout" yields ELD_TIMEOUT. Value must be non-null, since the first comparison
     * dereferences it.
     */
    public static EsLivingDetectErrorCode getInstanceFromString(String value){
        // 这里其实应该是大小写无敏感的
        if (0 == value.compareToIgnoreCase("ELD_SUCCESS")) {
            return ELD_SUCCESS;
        } else if (0 == value.compareToIgnoreCase("ELD_FAILED")) {
            return ELD_FAILED;
        } else if (0 == value.compareToIgnoreCase("ELD_EXCEPTION")) {
            return ELD_EXCEPTION;
        } else if (0 == value.compareToIgnoreCase("ELD_TIMEOUT")) {
            return ELD_TIMEOUT;
        } else if (0 == value.compareToIgnoreCase("ELD_PERMISSION")) {
            return ELD_PERMISSION;
        }else if (0 == value.compareToIgnoreCase("ELD_CANCEL")) {
            return ELD_CANCEL;
        }else if (0 == value.compareToIgnoreCase("ELD_EXIT")) {
            return ELD_EXIT;
        }else if (0 == value.compareToIgnoreCase("ELD_COMPLETE")) {
            return ELD_COMPLETE;
        }else if (0 == value.compareToIgnoreCase("ELD_PROCESS")) {
            return ELD_PROCESS;
        }
        // An unmatched name such as "ELD_UNKNOWN" is logged and mapped to ELD_EXCEPTION rather
        // than thrown, so callers always get a constant back.
        MyLog.error("未知状态码: "+value);
        return ELD_EXCEPTION;
    }
}
