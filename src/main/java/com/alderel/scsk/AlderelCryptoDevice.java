/*
 * Implements the crypto device by holding at most one unlocked private key per instance.
 * verifyUserPinWithUcmKey decrypts a stored key string with the PIN and keeps both the key and the
 * PIN. Every later signing, CSR, PKCS#7 and envelope-opening call reads them through key(), which
 * fails with ERROR_LOCKED until an unlock has succeeded. Key generation, PIN change and
 * coordinate-key creation return new locked strings for the caller to keep; they leave the
 * instance unchanged. Certificate parsing, CSRs, PKCS#7 and envelopes run on BouncyCastle here,
 * while raw signatures, digests, signature and chain checks and certificate fields go to
 * AlderelSecKit.
 */
package com.alderel.scsk;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.KeyAgreeRecipientInformation;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.UUID;

/**
 * The crypto device, on the device itself with BouncyCastle; where AlderelSecKit (the native
 * library) has an operation, the device calls it. A private key lives in the string that
 * SafeEngineUtil stores as Cert.privateKey: base64 of a PKCS#8 EncryptedPrivateKeyInfo (PBES2,
 * PBKDF2 with HMAC-SHA256, AES-256-CBC) under the PIN, of an SM2 (sm2p256v1) or RSA 2048 key.
 * verifyUserPinWithUcmKey unlocks it for the calls that follow on this instance. Answers:
 * signatures, CSRs (PKCS#10 DER) and PKCS#7 (CMS SignedData DER) are base64; a PKCS#7 with mode 1
 * carries the content, any other mode leaves it out. setLicenseWithURL is the licence check: the
 * licence comes from the maker's service, which can't be had here, so it always refuses (see
 * there); SafeEngineUtil calls it before each key, pin, signature and decoding. Envelopes are
 * CMS EnvelopedData (see envelope); "Part" envelopes are to the signing key itself. A coordinate
 * key (symEncryptEncPrikeyD1) is the SM2 encryption key whose scalar d1 (base64, big-endian) the
 * service sent, kept like a signing key under the same pin, so that it unlocks as one.
 */
public class AlderelCryptoDevice implements AlderelCryptoDeviceInterface {

    /**
     * Wraps bad input and also any unexpected library failure that a try block catches, so callers
     * can't tell those two apart by code.
     */
    public static final int ERROR_INPUT = 1;
    /**
     * Only unlock raises this, and only when decrypting the stored key fails.
     */
    public static final int ERROR_PIN = 6;
    /**
     * Raised by key() whenever no verifyUserPinWithUcmKey has succeeded on this instance.
     */
    public static final int ERROR_LOCKED = 7;
    /**
     * Raised by open() for every failure to open an envelope, whatever its cause.
     */
    public static final int ERROR_DECRYPT = 8;
    /**
     * Raised by both setLicenseWithURL overloads on every call.
     */
    public static final int ERROR_LICENSE = 9;
    /**
     * Type codes handed to AlderelSecKit.verifySignWithCert; verifySignWithCert below picks one
     * from the certificate's key algorithm and the digest method.
     */
    private static final int SIGN_SM3_SM2 = 0x00020201;
    private static final int SIGN_SHA1_RSA = 0x00010002;
    private static final int SIGN_SHA256_RSA = 0x00010004;
    /**
     * Returned unchanged as the data of SCSKVersion.
     */
    private static final String VERSION = "SCSK 3.0";
    /**
     * One provider instance is passed explicitly to every factory and builder, so names such as
     * sm2p256v1 and SM3withSM2 resolve to BouncyCastle's implementations.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();


    /**
     * Set together with unlocked, only after unlock succeeds; encryptionKey reuses it to open
     * coordinate keys that were locked under the same PIN.
     */
    private String unlockedPin;
    private String policy;
    /**
     * Null until the first successful verifyUserPinWithUcmKey, and replaced by each later one.
     */
    private PrivateKey unlocked;

    /**
     * Callers call this before their own try blocks, so ERROR_LOCKED reaches them as it is instead
     * of being wrapped again as ERROR_INPUT.
     */
    private PrivateKey key() throws ScskResultException {
        if (unlocked == null) {
            throw new ScskResultException(ERROR_LOCKED, "no key unlocked: verify the pin first");
        }
        return unlocked;
    }

    /**
     * Encrypts the key's PKCS#8 under the PIN and returns the DER in base64. Any failure, a null
     * PIN included (pin.toCharArray() throws inside the try), becomes ERROR_INPUT with the
     * library's message.
     */
    private static String lock(PrivateKey key, String pin) throws ScskResultException {
        try {
            PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(key.getEncoded()))
                    .build(new JceOpenSSLPKCS8EncryptorBuilder(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes256_CBC)
                            .setProvider(BC).setPassword(pin.toCharArray()).build());
            return Base64.toBase64String(info.getEncoded());
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, e.getMessage());
        }
    }

    /**
     * The inverse of lock. It has two stages: decrypting the PKCS#8, then building a key from it.
     * A structure that decrypts but yields no usable key fails in the second stage, as
     * ERROR_INPUT.
     */
    private static PrivateKey unlock(String stored, String pin) throws ScskResultException {
        PrivateKeyInfo info;
        try {
            info = new PKCS8EncryptedPrivateKeyInfo(Base64.decode(stored))
                    .decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(pin.toCharArray()));
        } catch (PKCSException e) {
            // Decryption failures such as a wrong PIN arrive as PKCSException; text that is not
            // base64 or not an EncryptedPrivateKeyInfo falls to the next catch instead.
            throw new ScskResultException(ERROR_PIN, "pin error");
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, "unreadable key");
        }
        try {
            return privateKey(info);
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, e.getMessage());
        }
    }

    /** An RSA or EC (SM2) private key from its PKCS#8 structure. */
    private static PrivateKey privateKey(PrivateKeyInfo info) throws Exception {
        // Only the rsaEncryption OID selects RSA. Every other algorithm, SM2's EC identifier
        // included, is decoded as EC, and an unsupported one fails in the key factory with its
        // exception passed to the caller.
        String algorithm = info.getPrivateKeyAlgorithm().getAlgorithm().equals(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption) ? "RSA" : "EC";
        return KeyFactory.getInstance(algorithm, BC).generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
    }

    private static PublicKey publicKey(PrivateKey key) throws Exception {
        // The public key is rebuilt from the CRT key's modulus and public exponent, which
        // BouncyCastle's RSA factory keeps.
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
            return KeyFactory.getInstance("RSA", BC).generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
        }
        // Any other key is taken to be a BouncyCastle EC key, and its public point is d·G on the
        // key's own curve, normalized to affine form for the spec. A key of another type fails the
        // cast, and callers wrap that as ERROR_INPUT.
        BCECPrivateKey ec = (BCECPrivateKey) key;
        return KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(
                ec.getParameters().getG().multiply(ec.getD()).normalize(), ec.getParameters()));
    }

    /**
     * The public half is not returned, and containerID is a random UUID unrelated to the key. The
     * new key is not unlocked: a CSR first needs verifyUserPinWithUcmKey on the returned data with
     * the same PIN.
     */
    private static AlderelCryptoDeviceGenKeyPairResponse generate(String algorithm, AlgorithmParameterSpec spec, String pin)
            throws ScskResultException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, BC);
            generator.initialize(spec);
            KeyPair pair = generator.generateKeyPair();
            return new AlderelCryptoDeviceGenKeyPairResponse(0, lock(pair.getPrivate(), pin), UUID.randomUUID().toString());
        } catch (ScskResultException e) {
            throw e;
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, e.getMessage());
        }
    }

    /** A DN in the form "/C=CN/CN=name". */
    private AlderelCryptoDeviceResponse csr(String dn, String signatureAlgorithm) throws ScskResultException {
        PrivateKey key = key();
        try {
            X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
            // Example: "/C=CN/CN=test" splits into "", "C=CN" and "CN=test". The empty leading
            // part has no '=' and is skipped, and the others become RDNs in that order; a part
            // whose '=' is at index 0 is skipped too.
            for (String part : dn.split("/")) {
                int equals = part.indexOf('=');
                if (equals > 0) {
                    // The attribute name is trimmed but the value is kept exactly as written. An
                    // unknown name makes attrNameToOID throw, which is reported as ERROR_INPUT.
                    name.addRDN(BCStyle.INSTANCE.attrNameToOID(part.substring(0, equals).trim()), part.substring(equals + 1));
                }
            }
            // The request carries the public key derived from the unlocked key and is signed by
            // that same key, so the two always match.
            byte[] request = new JcaPKCS10CertificationRequestBuilder(name.build(), publicKey(key))
                    .build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(BC).build(key)).getEncoded();
            return new AlderelCryptoDeviceResponse(0, Base64.toBase64String(request));
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, e.getMessage());
        }
    }

    /**
     * data is the content to sign and certificate the signer's DER certificate. That certificate
     * identifies the signer and is also embedded in the certificate set.
     */
    private AlderelCryptoDeviceResponse pkcs7(byte[] data, byte[] certificate, String signatureAlgorithm, int mode)
            throws ScskResultException {
        PrivateKey key = key();
        try {
            X509Certificate cert = certificate(certificate);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(BC).build(key), cert));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
            // Content is encapsulated only when mode is 1. Mode 0 or 2, for example, gives a
            // detached SignedData, and a verifier then needs the content separately.
            byte[] signed = generator.generate(new CMSProcessableByteArray(data), mode == 1).getEncoded();
            return new AlderelCryptoDeviceResponse(0, Base64.toBase64String(signed));
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, e.getMessage());
        }
    }

    /**
     * A CMS EnvelopedData (RFC 5652) of data to the certificate's key: RSA by key transport, SM2 by
     * ECDH key agreement (SHA-256 KDF, AES-256 wrap); the content under AES-256-CBC. The 5652 form
     * is the same CMS: BouncyCastle's CMS has no SM4 content encryption.
     */
    private static byte[] envelope(byte[] data, byte[] certificate) throws ScskResultException {
        try {
            X509Certificate cert = certificate(certificate);
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            // A certificate key named "RSA" gets key transport. Every other key is cast to a
            // BouncyCastle EC key, and a non-EC key fails that cast and becomes ERROR_INPUT.
            if ("RSA".equals(cert.getPublicKey().getAlgorithm())) {
                generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(BC));
            } else {
                // A fresh ephemeral pair is made on the recipient's own curve for each call. The
                // agreement therefore runs on the certificate's curve, and each envelope gets its
                // own shared secret.
                KeyPairGenerator ephemeral = KeyPairGenerator.getInstance("EC", BC);
                ephemeral.initialize(((org.bouncycastle.jce.interfaces.ECPublicKey) cert.getPublicKey()).getParameters());
                KeyPair pair = ephemeral.generateKeyPair();
                generator.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF,
                        pair.getPrivate(), pair.getPublic(), CMSAlgorithm.AES256_WRAP).addRecipient(cert).setProvider(BC));
            }
            return generator.generate(new CMSProcessableByteArray(data),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(BC).build()).getEncoded();
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, e.getMessage());
        }
    }

    /** Opens a CMS EnvelopedData with the private key of its recipient. */
    private static byte[] open(byte[] envelope, PrivateKey key) throws ScskResultException {
        try {
            // Only the first recipient is tried. An envelope with none throws in next(), and that
            // failure, like a wrong key or damaged data, becomes ERROR_DECRYPT with a fixed
            // message.
            RecipientInformation recipient = new CMSEnvelopedData(envelope).getRecipientInfos().getRecipients().iterator().next();
            // Key-agreement (EC/SM2) recipients need the agreement opener; every other recipient
            // is opened as key transport.
            Recipient opener = recipient instanceof KeyAgreeRecipientInformation
                    ? new JceKeyAgreeEnvelopedRecipient(key).setProvider(BC)
                    : new JceKeyTransEnvelopedRecipient(key).setProvider(BC);
            return recipient.getContent(opener);
        } catch (Exception e) {
            throw new ScskResultException(ERROR_DECRYPT, "decryption failed");
        }
    }

    /**
     * The encryption key that saveCert stored: either a CMS envelope to the signing key holding its
     * PKCS#8, or a coordinate key made by symEncryptEncPrikeyD1 under the pin.
     */
    private PrivateKey encryptionKey(String stored) throws ScskResultException {
        // The signing key is fetched first, so a locked device reports ERROR_LOCKED before any
        // input error, and the envelope form needs this key anyway.
        PrivateKey signing = key();
        byte[] der;
        try {
            der = Base64.decode(stored);
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, "unreadable encryption key");
        }
        // The two stored forms are told apart by parsing. DER that parses as an
        // EncryptedPrivateKeyInfo is a coordinate key and is unlocked with the remembered PIN. A
        // wrong PIN there escapes as ERROR_PIN, because ScskResultException is not caught here.
        try {
            new PKCS8EncryptedPrivateKeyInfo(der);
            return unlock(stored, unlockedPin);
        } catch (java.io.IOException | IllegalArgumentException e) {
            // not a coordinate key: an envelope
        }
        // Otherwise the bytes are an envelope to the signing key holding the encryption key's
        // PKCS#8; a failure to open it is ERROR_DECRYPT.
        byte[] pkcs8 = open(der, signing);
        try {
            return privateKey(PrivateKeyInfo.getInstance(pkcs8));
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, "unreadable encryption key");
        }
    }

    /**
     * Parsed through BouncyCastle so that SM2 certificates are read too.
     */
    private static X509Certificate certificate(byte[] der) throws java.security.cert.CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Any key algorithm other than "RSA" counts as SM2 here.
     */
    private static boolean isSm2(byte[] certificate) throws ScskResultException {
        try {
            X509Certificate cert = certificate(certificate);
            return !"RSA".equals(cert.getPublicKey().getAlgorithm());
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, "unreadable certificate");
        }
    }

    /**
     * Delegates with timeout 0, so this overload refuses in the same way.
     */
    @Override
    public AlderelCryptoDeviceResponse setLicenseWithURL(String licenseFileData, String pin) throws JSONException, ScskResultException {
        return setLicenseWithURL(licenseFileData, pin, 0);
    }

    /**
     * The licence check. The licence is granted by the maker's licence service at licenseFileData
     * for the device in pin; that service can't be had here, so no licence is ever granted and
     * every call is refused with ERROR_LICENSE.
     */
    @Override
    public AlderelCryptoDeviceResponse setLicenseWithURL(String licenseFileData, String pin, int timeout) throws JSONException, ScskResultException {
        throw new ScskResultException(ERROR_LICENSE, "no licence granted: the licence service can't be reached");
    }

    /**
     * containerID carries the stored locked key string. Unlocking runs before either field is set,
     * so a wrong PIN leaves any key and PIN unlocked earlier in place.
     */
    @Override
    public AlderelCryptoDeviceResponse verifyUserPinWithUcmKey(String containerID, String pin) throws JSONException, ScskResultException {
        unlocked = unlock(containerID, pin);
        unlockedPin = pin;
        return new AlderelCryptoDeviceResponse(0, "");
    }

    /**
     * Returns the key re-encrypted under newpin; a wrong oldpin gives ERROR_PIN. The instance's
     * unlocked key and remembered PIN are untouched, and the old string still opens with oldpin,
     * so the caller must replace what it stored.
     */
    @Override
    public AlderelCryptoDeviceResponse changeUserPinWithUcmKey(String containerID, String oldpin, String newpin) throws JSONException, ScskResultException {
        return new AlderelCryptoDeviceResponse(0, lock(unlock(containerID, oldpin), newpin));
    }

    /**
     * Needs no unlocked key; the native digest bytes come back in base64.
     */
    @Override
    public AlderelCryptoDeviceResponse getSHADigest(byte[] dataByte, EnumGmAlgorithmID msgtype) throws JSONException, ScskResultException {
        return new AlderelCryptoDeviceResponse(0, Base64.toBase64String(AlderelSecKit.digestWithRawData(dataByte, msgtype)));
    }

    @Override
    public AlderelCryptoDeviceResponse setPolicy(String policyConfig) {
        policy = policyConfig;
        return new AlderelCryptoDeviceResponse(0, "");
    }

    /**
     * Hands the unlocked key's PKCS#8 DER, in base64, to the native signer with SM3 and returns
     * the native response as it is.
     */
    @Override
    public AlderelCryptoDeviceResponse doSM2signatureWithRaw(byte[] tbsDigest) throws JSONException, ScskResultException {
        return AlderelSecKit.fKeyDoSignature(tbsDigest, EnumGmAlgorithmID.SM3, Base64.toBase64String(key().getEncoded()));
    }

    /**
     * Same as the SM2 case, except that the caller's digest id is passed through.
     */
    @Override
    public AlderelCryptoDeviceResponse doRSAsignatureWithRaw(byte[] tbsDigest, EnumGmAlgorithmID digestMethod) throws JSONException, ScskResultException {
        return AlderelSecKit.fKeyDoSignature(tbsDigest, digestMethod, Base64.toBase64String(key().getEncoded()));
    }

    /**
     * The arguments reach pkcs7 in this order, so certId is signed as the content and signData is
     * parsed as the DER signer certificate.
     */
    @Override
    public AlderelCryptoDeviceResponse doSM2signatureWithRawPk7(byte[] certId, byte[] signData, int mode) throws JSONException, ScskResultException {
        return pkcs7(certId, signData, "SM3withSM2", mode);
    }

    /**
     * SHA1 selects SHA1withRSA; every other id, SM3 and SHA256 alike, selects SHA256withRSA.
     */
    @Override
    public AlderelCryptoDeviceResponse doRSAsignatureWithRawPK7(byte[] certId, byte[] signData, EnumGmAlgorithmID method, int mode) throws JSONException, ScskResultException {
        return pkcs7(certId, signData, method == EnumGmAlgorithmID.SHA1 ? "SHA1withRSA" : "SHA256withRSA", mode);
    }

    @Override
    public AlderelCryptoDeviceGenKeyPairResponse genUCMkeyPairWithPin(String password) throws JSONException, ScskResultException {
        return generate("EC", new ECGenParameterSpec("sm2p256v1"), password);
    }

    /**
     * 2048-bit modulus with public exponent F4, which is 65537.
     */
    @Override
    public AlderelCryptoDeviceGenKeyPairResponse genRSAkeyPairWithPin(String password) throws JSONException, ScskResultException {
        return generate("RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), password);
    }

    /**
     * Needs an unlocked SM2 key; the DN format is the one csr parses.
     */
    @Override
    public AlderelCryptoDeviceResponse genSM2csrWithDN(String dn) throws JSONException, ScskResultException {
        return csr(dn, "SM3withSM2");
    }

    @Override
    public AlderelCryptoDeviceResponse genRSAcsrWithDN(String dn, EnumGmAlgorithmID method) throws JSONException, ScskResultException {
        return csr(dn, method == EnumGmAlgorithmID.SHA1 ? "SHA1withRSA" : "SHA256withRSA");
    }

    @Override
    public AlderelCryptoDeviceResponse verifySignWithCert(String cert, byte[] orignData, String signData, EnumGmAlgorithmID method) throws JSONException, ScskResultException {
        byte[] der = Base64.decode(cert);
        // Example: an SM2 certificate gives SIGN_SM3_SM2 whatever method is. An RSA certificate
        // gives SIGN_SHA1_RSA with SHA1, and SIGN_SHA256_RSA with SM3 or SHA256.
        int type = isSm2(der) ? SIGN_SM3_SM2 : method == EnumGmAlgorithmID.SHA1 ? SIGN_SHA1_RSA : SIGN_SHA256_RSA;
        // The native status becomes the response code, nonzero meaning failure, and the data is
        // empty.
        return new AlderelCryptoDeviceResponse(AlderelSecKit.verifySignWithCert(der, orignData, Base64.decode(signData), type), "");
    }

    @Override
    public AlderelCryptoDeviceResponse verifyCertificateWithCertChain(String cert, String chain, int mode) throws JSONException, ScskResultException {
        // The mode is clamped to 0..2 and used as an ordinal, which equals each constant's value.
        // For example, 5 becomes 2 and selects WithOcsp, while -1 becomes 0 and selects Normal.
        EnumCertVerifyMode verifyMode = EnumCertVerifyMode.values()[Math.max(0, Math.min(mode, 2))];
        return new AlderelCryptoDeviceResponse(AlderelSecKit.verifyCertificateWithCertChain(Base64.decode(cert), Base64.decode(chain), verifyMode), "");
    }

    @Override
    public AlderelCryptoDeviceResponse SCSKVersion() throws JSONException, ScskResultException {
        return new AlderelCryptoDeviceResponse(0, VERSION);
    }

    /**
     * The certificate argument is DER bytes, not base64, unlike in the verify methods.
     */
    @Override
    public AlderelCryptoDeviceResponse encodeEnveloperWithCert(byte[] data, byte[] cert) throws JSONException, ScskResultException {
        return new AlderelCryptoDeviceResponse(0, Base64.toBase64String(envelope(data, cert)));
    }

    @Override
    public AlderelCryptoDeviceResponse encodeEnveloperWithCert5652(byte[] data, byte[] cert, int method) throws JSONException, ScskResultException {
        return new AlderelCryptoDeviceResponse(0, Base64.toBase64String(envelope(data, cert)));
    }

    /**
     * password carries the stored encryption key string, not a PIN, and the signing key must
     * already be unlocked.
     */
    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipherRSA(byte[] enveloper, String password) throws JSONException, ScskResultException {
        return new AlderelCryptoDeviceResponse(0, Base64.toBase64String(open(enveloper, encryptionKey(password))));
    }

    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipher(byte[] enveloper, String password) throws JSONException, ScskResultException {
        return new AlderelCryptoDeviceResponse(0, Base64.toBase64String(open(enveloper, encryptionKey(password))));
    }

    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithNational5652(byte[] enveloper, String password) throws JSONException, ScskResultException {
        return new AlderelCryptoDeviceResponse(0, Base64.toBase64String(open(enveloper, encryptionKey(password))));
    }

    /**
     * Part envelopes are opened with the unlocked signing key itself, without encryptionKey.
     */
    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipherPart(byte[] enveloper) throws JSONException, ScskResultException {
        return new AlderelCryptoDeviceResponse(0, Base64.toBase64String(open(enveloper, key())));
    }

    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipherPartNational5652(byte[] enveloper) throws JSONException, ScskResultException {
        return new AlderelCryptoDeviceResponse(0, Base64.toBase64String(open(enveloper, key())));
    }

    @Override
    public AlderelCryptoDeviceResponse certDetail(String cert, int itemNo) throws JSONException, ScskResultException {
        // The item is matched by value, not ordinal. For example, itemNo 7 gives SUBJECT, while 0
        // or 9 gives ERROR_INPUT. The native bytes are decoded with the platform's default
        // charset.
        for (EnumCertDetailNo item : EnumCertDetailNo.values()) {
            if (item.getValue() == itemNo) {
                return new AlderelCryptoDeviceResponse(0, new String(AlderelSecKit.certDetailWithCert(Base64.decode(cert), item)));
            }
        }
        throw new ScskResultException(ERROR_INPUT, "unknown certificate item " + itemNo);
    }

    @Override
    public AlderelCryptoDeviceResponse certExtension(String cert, String oid) throws JSONException, ScskResultException {
        // The OID string goes to the native call unchecked, and the returned bytes are decoded
        // with the default charset.
        return new AlderelCryptoDeviceResponse(0, new String(AlderelSecKit.certExtensionByOidWithCert(Base64.decode(cert), oid)));
    }

    /**
     * The unlocked key is used only for its SM2 curve parameters. The new key is locked under the
     * pin argument, not the remembered PIN, so encryptionKey can open it later only if the two are
     * equal.
     */
    public AlderelCryptoDeviceResponse symEncryptEncPrikeyD1(String d1, String containerId, String deviceId, String pin) throws JSONException, ScskResultException {
        PrivateKey key = key();
        if (!(key instanceof BCECPrivateKey)) {
            throw new ScskResultException(ERROR_INPUT, "a coordinate key needs an SM2 signing key");
        }
        try {
            org.bouncycastle.jce.spec.ECParameterSpec params = ((BCECPrivateKey) key).getParameters();
            PrivateKey part = KeyFactory.getInstance("EC", BC).generatePrivate(
                    new org.bouncycastle.jce.spec.ECPrivateKeySpec(new java.math.BigInteger(1, Base64.decode(d1)), params));
            return new AlderelCryptoDeviceResponse(0, lock(part, pin));
        } catch (ScskResultException e) {
            throw e;
        } catch (Exception e) {
            throw new ScskResultException(ERROR_INPUT, "unreadable d1");
        }
    }
}
