/*
 * Declares the operations a crypto device backend exposes: license setup, PIN checks and changes,
 * digests, SM2 and RSA signing, key pair and CSR generation, signature and certificate-chain
 * verification, envelope encoding and decoding, and certificate field lookup. Every method reports
 * its outcome through an AlderelCryptoDeviceResponse rather than a bare value, so an
 * implementation carries both result data and result codes in that one object type.
 */
package com.alderel.scsk;

import org.json.JSONException;

/**
 * Alderel Crypto Device Interface.
 */

public abstract interface AlderelCryptoDeviceInterface {

    /**
     * Every operation returns a AlderelCryptoDeviceResponse. All of them except setPolicy declare
     * JSONException and ScskResultException, so callers must handle both checked exceptions.
     */
    public AlderelCryptoDeviceResponse setLicenseWithURL(String licenseFileData, String pin) throws JSONException, ScskResultException;
    /**
     * Overload of the two-argument form that also takes a timeout; the interface leaves the
     * timeout's unit to implementations.
     */
    public AlderelCryptoDeviceResponse setLicenseWithURL(String licenseFileData, String pin, int timeout) throws JSONException, ScskResultException;
    /**
     * PIN verification and PIN change are both scoped to one container, named by containerID.
     */
    public AlderelCryptoDeviceResponse verifyUserPinWithUcmKey(String containerID, String pin) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse changeUserPinWithUcmKey(String containerID, String oldpin, String newpin) throws JSONException, ScskResultException;
    /**
     * The msgtype value picks the digest algorithm from EnumGmAlgorithmID, the same enum the RSA
     * signing, RSA CSR and verification methods take.
     */
    public AlderelCryptoDeviceResponse getSHADigest(byte[] dataByte, EnumGmAlgorithmID msgtype) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse setPolicy(String policyConfig);
    /**
     * The SM2 raw form takes only the digest, unlike the RSA form below, which also names the
     * digest algorithm.
     */
    public AlderelCryptoDeviceResponse doSM2signatureWithRaw(byte[] tbsDigest) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse doRSAsignatureWithRaw(byte[] tbsDigest, EnumGmAlgorithmID digestMethod) throws JSONException, ScskResultException;
    /**
     * Both Pk7 signing forms take a certificate id, the data to sign and an int mode; the RSA form
     * adds a digest method.
     */
    public AlderelCryptoDeviceResponse doSM2signatureWithRawPk7(byte[] certId, byte[] signData, int mode) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse doRSAsignatureWithRawPK7(byte[] certId, byte[] signData, EnumGmAlgorithmID method, int mode) throws JSONException, ScskResultException;
    /**
     * Key pair generation takes only a password; the CSR methods below take a distinguished name
     * string and, for RSA, a digest method.
     */
    public AlderelCryptoDeviceResponse genUCMkeyPairWithPin(String password) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse genRSAkeyPairWithPin(String password) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse genSM2csrWithDN(String dn) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse genRSAcsrWithDN(String dn, EnumGmAlgorithmID method) throws JSONException, ScskResultException;
    /**
     * The certificate and the signature arrive as Strings while the original data arrives as raw
     * bytes.
     */
    public AlderelCryptoDeviceResponse verifySignWithCert(String cert, byte[] orignData, String signData, EnumGmAlgorithmID method) throws JSONException, ScskResultException;
    /**
     * The mode is a raw int here, while AlderelSecKit.verifyCertificateWithCertChain takes
     * EnumCertVerifyMode and forwards its getValue().
     */
    public AlderelCryptoDeviceResponse verifyCertificateWithCertChain(String cert, String chain, int mode) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse SCSKVersion() throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse encodeEnveloperWithCert(byte[] data, byte[] cert) throws JSONException, ScskResultException;
    /**
     * Takes the same data and certificate bytes as encodeEnveloperWithCert, plus an int method.
     */
    public AlderelCryptoDeviceResponse encodeEnveloperWithCert5652(byte[] data, byte[] cert, int method) throws JSONException, ScskResultException;
    /**
     * Each full decode takes the envelope bytes and a password; the CipherPart forms below take
     * only the envelope.
     */
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipherRSA(byte[] enveloper, String password) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipher(byte[] enveloper, String password) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse decodeEnveloperWithNational5652(byte[] enveloper, String password) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipherPart(byte[] enveloper) throws JSONException, ScskResultException;
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipherPartNational5652(byte[] enveloper) throws JSONException, ScskResultException;
    /**
     * The itemNo is a raw int here, while AlderelSecKit.certDetailWithCert takes EnumCertDetailNo
     * and forwards its getValue().
     */
    public AlderelCryptoDeviceResponse certDetail(String cert, int itemNo) throws JSONException, ScskResultException;
    /**
     * Looks up an extension by an OID string, as AlderelSecKit.certExtensionByOidWithCert does,
     * though that method takes the certificate as bytes.
     */
    public AlderelCryptoDeviceResponse certExtension(String cert, String oid) throws JSONException, ScskResultException;

}
