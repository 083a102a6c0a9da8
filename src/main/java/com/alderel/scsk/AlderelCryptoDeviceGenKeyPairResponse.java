package com.alderel.scsk;

/**
 * A key pair answer: data holds the private key under its pin, containerID names its container.
 */
public class AlderelCryptoDeviceGenKeyPairResponse extends AlderelCryptoDeviceResponse {
    public String containerID;

    public AlderelCryptoDeviceGenKeyPairResponse(int code, String data, String containerID) {
        super(code, data);
        this.containerID = containerID;
    }
}
