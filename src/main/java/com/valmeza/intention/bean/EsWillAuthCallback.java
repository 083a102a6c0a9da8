package com.valmeza.intention.bean;

/**
 * 功能描述：刷脸异步回调
 */
public interface EsWillAuthCallback {

    /**
     * 刷脸结果返回
     *
     * @param intentionResult : 刷脸结果
     */
    void OnAuthResult(IntentionResult intentionResult);

}
