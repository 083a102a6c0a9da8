/*
 * Tests the static AlderelSecKit functions against BouncyCastle and the JDK: base64 conversion,
 * digests, SM4 encryption, certificate items and extensions, chain checks and signatures. A
 * self-signed CA certificate and a user certificate issued by it are built once before all tests
 * and shared by them. Failures are checked through expectCode, which requires a
 * ScskResultException carrying a given error code.
 */
package com.alderel.scsk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The native library through AlderelSecKit, checked against BouncyCastle. */
public class AlderelSecKitTest {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Set once by certificates(); userCert is signed by caKeys and carries only digitalSignature
     * key usage.
     */
    private static KeyPair caKeys;
    private static KeyPair userKeys;
    private static byte[] caCert;
    private static byte[] userCert;

    private static KeyPair sm2() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    /**
     * Serial 0x1234, valid from a minute ago to a day ahead, key usage marked critical; a CA
     * certificate gets keyCertSign and a critical CA basicConstraints, any other gets
     * digitalSignature. The issuer's private key signs with SM3withSM2.
     */
    private static byte[] issue(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys, boolean ca) throws Exception {
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(0x1234),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name(subject), subjectKeys.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign : KeyUsage.digitalSignature));
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(true));
        }
        return builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(issuerKeys.getPrivate())).getEncoded();
    }

    @BeforeClass
    public static void certificates() throws Exception {
        caKeys = sm2();
        userKeys = sm2();
        // Self-signed: subject and issuer are the same name and the same key pair.
        caCert = issue("CN=Test CA,C=CN", caKeys, "CN=Test CA,C=CN", caKeys, true);
        userCert = issue("CN=alice,C=CN", userKeys, "CN=Test CA,C=CN", caKeys, false);
    }

    /**
     * AlderelSecKit returns many results as base64 text in bytes; this decodes them.
     */
    private static byte[] unb64(byte[] text) {
        return Base64.getDecoder().decode(new String(text));
    }

    @Test
    public void base64BothWays() throws Exception {
        byte[] data = {0, 1, (byte) 0xfe, (byte) 0xff, 42};
        String text = AlderelSecKit.hex2b64(data);
        assertEquals(Base64.getEncoder().encodeToString(data), text);
        assertArrayEquals(data, AlderelSecKit.b64tohex(text));
        // Text that is not base64 gives null rather than an exception.
        assertEquals(null, AlderelSecKit.b64tohex("not base64!"));
    }

    @Test
    public void digestsByGmId() throws Exception {
        byte[] abc = "abc".getBytes();
        // Compared as an unsigned hex number; toString(16) drops leading zeros, which this
        // expected value does not start with.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                new BigInteger(1, AlderelSecKit.digestWithRawData(abc, EnumGmAlgorithmID.SM3)).toString(16));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(abc), AlderelSecKit.digestWithRawData(abc, EnumGmAlgorithmID.SHA256));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(abc), AlderelSecKit.digestWithRawData(abc, EnumGmAlgorithmID.SHA1));
    }

    @Test
    public void sm4EncryptsAsBouncyCastleAndDecryptsBack() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] plain = "sixteen+ bytes of text".getBytes();
        // Mode 0x401 with a 16-byte key must give the same bytes as BouncyCastle
        // SM4/ECB/PKCS5Padding, and decrypting them must give the plain text back.
        byte[] cipher = unb64(AlderelSecKit.doSymEncrypt(plain, 0x401, key));
        Cipher sm4 = Cipher.getInstance("SM4/ECB/PKCS5Padding", BC);
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        assertArrayEquals(sm4.doFinal(plain), cipher);
        assertArrayEquals(plain, unb64(AlderelSecKit.doSymDecrypt(cipher, 0x401, key)));
        // Mode 0x402 takes a 32-byte buffer and is checked only for a round trip.
        byte[] keyAndIv = "0123456789abcdefFEDCBA9876543210".getBytes();
        assertArrayEquals(plain, unb64(AlderelSecKit.doSymDecrypt(unb64(AlderelSecKit.doSymEncrypt(plain, 0x402, keyAndIv)), 0x402, keyAndIv)));
        // Code 2 for an unknown mode, 1 for a 3-byte key, 3 for a cipher of 16 zero bytes.
        expectCode(2, () -> AlderelSecKit.doSymEncrypt(plain, 7, key));
        expectCode(1, () -> AlderelSecKit.doSymEncrypt(plain, 0x401, new byte[3]));
        expectCode(3, () -> AlderelSecKit.doSymDecrypt(new byte[16], 0x401, key));
    }

    @Test
    public void certificateItemsAndExtensions() throws Exception {
        // VERSION yields the raw value 2, which X.509 uses for v3; the serial 0x1234 comes back as
        // the text 1234.
        assertArrayEquals(new byte[]{2}, unb64(AlderelSecKit.certDetailWithCert(userCert, EnumCertDetailNo.VERSION)));
        assertEquals("1234", new String(unb64(AlderelSecKit.certDetailWithCert(userCert, EnumCertDetailNo.SERIAL_NUMBER))));
        // Names come back with C first, although they were built CN first.
        assertEquals("C=CN,CN=alice", new String(unb64(AlderelSecKit.certDetailWithCert(userCert, EnumCertDetailNo.SUBJECT))));
        assertEquals("C=CN,CN=Test CA", new String(unb64(AlderelSecKit.certDetailWithCert(userCert, EnumCertDetailNo.ISSUER))));
        assertEquals("SM2-SM3", new String(unb64(AlderelSecKit.certDetailWithCert(userCert, EnumCertDetailNo.SIGNATURE_ALGORITHM))));
        assertArrayEquals(userKeys.getPublic().getEncoded(), unb64(AlderelSecKit.certDetailWithCert(userCert, EnumCertDetailNo.PUBLIC_KEY)));
        byte[] keyUsage = unb64(AlderelSecKit.certExtensionByOidWithCert(userCert, "2.5.29.15"));
        assertArrayEquals(new KeyUsage(KeyUsage.digitalSignature).getEncoded(), keyUsage);
        expectCode(5, () -> AlderelSecKit.certExtensionByOidWithCert(userCert, "2.5.29.17"));
        // Bytes that are not a certificate give code 1.
        expectCode(1, () -> AlderelSecKit.certDetailWithCert(new byte[]{1, 2, 3}, EnumCertDetailNo.SUBJECT));
    }

    @Test
    public void chainCheck() throws Exception {
        assertEquals(0, AlderelSecKit.verifyCertificateWithCertChain(userCert, caCert, EnumCertVerifyMode.Normal));
        // Named as self-issued but made of a new public key signed by caKeys, so userCert does not
        // verify under it: code 4.
        byte[] otherCa = issue("CN=Other CA,C=CN", sm2(), "CN=Other CA,C=CN", caKeys, true);
        expectCode(4, () -> AlderelSecKit.verifyCertificateWithCertChain(userCert, otherCa, EnumCertVerifyMode.Normal));
        // The WithCrl mode gives code 2 for the same genuine chain.
        expectCode(2, () -> AlderelSecKit.verifyCertificateWithCertChain(userCert, caCert, EnumCertVerifyMode.WithCrl));
    }

    @Test
    public void signaturesMadeAndChecked() throws Exception {
        byte[] data = "message to sign".getBytes();
        // The private key goes in as base64 of its standard encoding.
        String prikey = Base64.getEncoder().encodeToString(userKeys.getPrivate().getEncoded());
        AlderelCryptoDeviceResponse signed = AlderelSecKit.fKeyDoSignature(data, EnumGmAlgorithmID.SM3, prikey);
        assertEquals(0, signed.code);
        byte[] signature = Base64.getDecoder().decode(signed.data);
        Signature check = Signature.getInstance("SM3withSM2", BC);
        check.initVerify(userKeys.getPublic());
        check.update(data);
        assertTrue(check.verify(signature));
        // With 0x00020201 the certificate check accepts the SM2 signature and returns 4 for other
        // data.
        assertEquals(0, AlderelSecKit.verifySignWithCert(userCert, data, signature, 0x00020201));
        expectCode(4, () -> AlderelSecKit.verifySignWithCert(userCert, "tampered".getBytes(), signature, 0x00020201));

        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair rsaKeys = rsa.generateKeyPair();
        // The same call with SHA256 and an RSA key gives a signature that SHA256withRSA verifies.
        signed = AlderelSecKit.fKeyDoSignature(data, EnumGmAlgorithmID.SHA256, Base64.getEncoder().encodeToString(rsaKeys.getPrivate().getEncoded()));
        check = Signature.getInstance("SHA256withRSA");
        check.initVerify(rsaKeys.getPublic());
        check.update(data);
        assertTrue(check.verify(Base64.getDecoder().decode(signed.data)));
        // A key argument that is not a usable key gives code 1.
        expectCode(1, () -> AlderelSecKit.fKeyDoSignature(data, EnumGmAlgorithmID.SM3, "bm90IGEga2V5"));
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to expectCode.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * fail() throws an AssertionError that the catch does not take, so a call that returns
     * normally fails the test; other exceptions propagate.
     */
    private static void expectCode(int code, Call call) throws Exception {
        try {
            call.run();
            fail("no ScskResultException");
        } catch (ScskResultException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
