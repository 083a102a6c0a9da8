/*
 * Numbers the certificate items. certDetail finds an item by this value rather than its position,
 * so callers pass the value, 1 to 8, as itemNo.
 */
package com.alderel.scsk;

/**
 * Certificate items that certDetail reads by number.
 */
public enum EnumCertDetailNo {
    VERSION(1), SERIAL_NUMBER(2), SIGNATURE_ALGORITHM(3), ISSUER(4), NOT_BEFORE(5), NOT_AFTER(6),
    SUBJECT(7), PUBLIC_KEY(8);

    private final int value;

    EnumCertDetailNo(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
