package com.alderel.scsk;

/**
 * How a certificate chain check treats revocation.
 */
public enum EnumCertVerifyMode {
    Normal(0), WithCrl(1), WithOcsp(2);

    private final int value;

    EnumCertVerifyMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
