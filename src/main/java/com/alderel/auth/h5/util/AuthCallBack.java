/*
 * Callback that receives either a successful auth result or a failure.
 */
package com.alderel.auth.h5.util;

public interface AuthCallBack {
    void authResult(AuthResultBean resultBean);

    void authFail(AuthFailBean failBean);
}
