package com.alderel.scsk;

/**
 * What every device operation answers: a status code (0 for success) and its data.
 */
public class AlderelCryptoDeviceResponse {
    public int code;
    public String data;

    public AlderelCryptoDeviceResponse() {
    }

    public AlderelCryptoDeviceResponse(int code, String data) {
        this.code = code;
        this.data = data;
    }
}
