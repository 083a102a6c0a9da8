/*
 * Digest ids that the device passes to native digest and signing calls and maps to RSA signature
 * names.
 */
package com.alderel.scsk;

/**
 * Digest algorithm ids of GM/T 0006.
 */
public enum EnumGmAlgorithmID {
    SM3(1), SHA1(2), SHA256(4);

    private final int value;

    EnumGmAlgorithmID(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
