package com.alderel.scsk;

/**
 * A device or native library failure with its status code.
 */
public class ScskResultException extends Exception {
    private final int errorCode;

    public ScskResultException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
