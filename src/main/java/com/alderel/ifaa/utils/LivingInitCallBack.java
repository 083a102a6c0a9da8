package com.alderel.ifaa.utils;

/**
 * Called once, on the main thread, when a face check ends.
 */
public interface LivingInitCallBack {
    void authResult(LivingInitResultBean resultBean);
}
