package com.valmeza.livingdetection.biz;

import com.valmeza.livingdetection.bean.EsLivingDetectResult;

/**
 * Called once when a face check ends.
 */
public interface EsLivingDetectCallback {
    void onFinish(EsLivingDetectResult result);
}
