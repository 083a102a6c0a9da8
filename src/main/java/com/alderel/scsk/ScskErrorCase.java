package com.alderel.scsk;

/**
 * Turns a nonzero device or native status into a ScskResultException.
 */
public class ScskErrorCase {

    public static void scskErrorCode(int code) throws ScskResultException {
        if (code != 0) {
            throw new ScskResultException(code, "SCSK error " + code);
        }
    }
}
