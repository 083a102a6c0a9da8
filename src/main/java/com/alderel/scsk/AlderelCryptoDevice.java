package com.alderel.scsk;

import org.json.JSONException;

/**
 * The crypto device on the device itself. Its operations arrive with the crypto issue; until then
 * each one throws UnsupportedOperationException.
 */
public class AlderelCryptoDevice implements AlderelCryptoDeviceInterface {

    @Override
    public AlderelCryptoDeviceResponse setLicenseWithURL(String licenseFileData, String pin) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("setLicenseWithURL");
    }

    @Override
    public AlderelCryptoDeviceResponse setLicenseWithURL(String licenseFileData, String pin, int timeout) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("setLicenseWithURL");
    }

    @Override
    public AlderelCryptoDeviceResponse verifyUserPinWithUcmKey(String containerID, String pin) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("verifyUserPinWithUcmKey");
    }

    @Override
    public AlderelCryptoDeviceResponse changeUserPinWithUcmKey(String containerID, String oldpin, String newpin) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("changeUserPinWithUcmKey");
    }

    @Override
    public AlderelCryptoDeviceResponse getSHADigest(byte[] dataByte, EnumGmAlgorithmID msgtype) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("getSHADigest");
    }

    @Override
    public AlderelCryptoDeviceResponse setPolicy(String policyConfig) {
        throw new UnsupportedOperationException("setPolicy");
    }

    @Override
    public AlderelCryptoDeviceResponse doSM2signatureWithRaw(byte[] tbsDigest) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("doSM2signatureWithRaw");
    }

    @Override
    public AlderelCryptoDeviceResponse doRSAsignatureWithRaw(byte[] tbsDigest, EnumGmAlgorithmID digestMethod) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("doRSAsignatureWithRaw");
    }

    @Override
    public AlderelCryptoDeviceResponse doSM2signatureWithRawPk7(byte[] certId, byte[] signData, int mode) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("doSM2signatureWithRawPk7");
    }

    @Override
    public AlderelCryptoDeviceResponse doRSAsignatureWithRawPK7(byte[] certId, byte[] signData, EnumGmAlgorithmID method, int mode) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("doRSAsignatureWithRawPK7");
    }

    @Override
    public AlderelCryptoDeviceGenKeyPairResponse genUCMkeyPairWithPin(String password) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("genUCMkeyPairWithPin");
    }

    @Override
    public AlderelCryptoDeviceGenKeyPairResponse genRSAkeyPairWithPin(String password) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("genRSAkeyPairWithPin");
    }

    @Override
    public AlderelCryptoDeviceResponse genSM2csrWithDN(String dn) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("genSM2csrWithDN");
    }

    @Override
    public AlderelCryptoDeviceResponse genRSAcsrWithDN(String dn, EnumGmAlgorithmID method) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("genRSAcsrWithDN");
    }

    @Override
    public AlderelCryptoDeviceResponse verifySignWithCert(String cert, byte[] orignData, String signData, EnumGmAlgorithmID method) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("verifySignWithCert");
    }

    @Override
    public AlderelCryptoDeviceResponse verifyCertificateWithCertChain(String cert, String chain, int mode) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("verifyCertificateWithCertChain");
    }

    @Override
    public AlderelCryptoDeviceResponse SCSKVersion() throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("SCSKVersion");
    }

    @Override
    public AlderelCryptoDeviceResponse encodeEnveloperWithCert(byte[] data, byte[] cert) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("encodeEnveloperWithCert");
    }

    @Override
    public AlderelCryptoDeviceResponse encodeEnveloperWithCert5652(byte[] data, byte[] cert, int method) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("encodeEnveloperWithCert5652");
    }

    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipherRSA(byte[] enveloper, String password) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("decodeEnveloperWithCipherRSA");
    }

    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipher(byte[] enveloper, String password) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("decodeEnveloperWithCipher");
    }

    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithNational5652(byte[] enveloper, String password) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("decodeEnveloperWithNational5652");
    }

    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipherPart(byte[] enveloper) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("decodeEnveloperWithCipherPart");
    }

    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipherPartNational5652(byte[] enveloper) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("decodeEnveloperWithCipherPartNational5652");
    }

    @Override
    public AlderelCryptoDeviceResponse certDetail(String cert, int itemNo) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("certDetail");
    }

    @Override
    public AlderelCryptoDeviceResponse certExtension(String cert, String oid) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("certExtension");
    }

    public AlderelCryptoDeviceResponse symEncryptEncPrikeyD1(String d1, String containerId, String deviceId, String pin) throws JSONException, ScskResultException {
        throw new UnsupportedOperationException("symEncryptEncPrikeyD1");
    }
}
