/*
 * Tests AlderelCryptoDevice directly and SafeEngineUtil on top of it, checking device output with
 * BouncyCastle: key pairs under a pin, certificate requests, raw and PKCS#7 signatures, envelopes
 * and pin changes. The licence check refuses in these tests, so SafeEngineUtil's licensed calls
 * are expected to return or throw ERROR_LICENSE, while its unlicensed helpers are checked for real
 * results. Each test begins with Host.freshInstall and the Robolectric application context.
 * certify acts as a small CA, turning device public keys into certificates that the device then
 * uses for PKCS#7 signing and envelopes.
 */
package com.alderel.scsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alderel.dao.Cert;
import com.alderel.example.Host;
import com.alderel.util.SafeEngineUtil;
import com.alderel.util.SpUtil;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/**
 * The crypto device called directly, past the point where SafeEngineUtil checks the licence; and
 * SafeEngineUtil, whose licensed calls end in the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class AlderelCryptoDeviceTest {

    /**
     * One provider instance passed explicitly to every BouncyCastle call, so SM2 and SM3withSM2
     * resolve without registering it globally.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private Context context;

    @Before
    public void setUp() {
        Host.freshInstall();
        context = RuntimeEnvironment.getApplication();
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes a base64 PKCS#10 request and binds it to BouncyCastle so getPublicKey and the
     * signature check can handle SM2 keys.
     */
    private static JcaPKCS10CertificationRequest p10(String base64) throws Exception {
        return new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(base64)).setProvider(BC);
    }

    /**
     * A fresh pair on the sm2p256v1 curve, used both as CA keys and as encryption keys.
     */
    private static KeyPair sm2() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    /** The small CA of the test: a certificate for a public key, issued by a fresh SM2 CA key. */
    private static byte[] certify(PublicKey key) throws Exception {
        // Issuer CN=CA, subject CN=user, serial 1, valid from one minute ago to one day ahead;
        // each call signs with a new SM2 key, so two certify outputs never share an issuer key.
        return new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(new org.bouncycastle.asn1.x500.X500Name("CN=CA"),
                java.math.BigInteger.ONE, new java.util.Date(System.currentTimeMillis() - 60000), new java.util.Date(System.currentTimeMillis() + 86400000L),
                new org.bouncycastle.asn1.x500.X500Name("CN=user"), key)
                .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(sm2().getPrivate())).getEncoded();
    }

    @Test
    public void licenceCheckRefusesAndSafeEngineUtilEndsThere() throws Exception {
        // i picks the two-argument and then the three-argument setLicenseWithURL; both must throw
        // ERROR_LICENSE.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    new AlderelCryptoDevice().setLicenseWithURL("https://127.0.0.1/", "{}");
                } else {
                    new AlderelCryptoDevice().setLicenseWithURL("https://127.0.0.1/", "{}", 5);
                }
                fail("a licence was granted");
            } catch (ScskResultException e) {
                assertEquals(AlderelCryptoDevice.ERROR_LICENSE, e.getErrorCode());
            }
        }
        // A stored cert c1 with a real SM2 key under pin 123456 lets the SafeEngineUtil calls
        // below get past container lookup and stop at the licence check.
        String key = new AlderelCryptoDevice().genUCMkeyPairWithPin("123456").data;
        Cert cert = new Cert();
        cert.setContainerId("c1");
        cert.setPrivateKey(key);
        cert.setSignCert("MA==");
        cert.setUserInfo("{\"signAlg\":\"2\"}");
        SpUtil.getInstance(context).saveCert(cert);
        String refused = "" + AlderelCryptoDevice.ERROR_LICENSE;
        // The long generateP10 overload reports the code at index 2 and the short one leaves index
        // 0 empty; the other calls report it at index 0.
        assertEquals(refused, SafeEngineUtil.generateP10(context, "123456", "n", "2", "", false, 1, "")[2]);
        assertEquals("", SafeEngineUtil.generateP10(context, "123456", "n", "2")[0]);
        assertEquals(refused, SafeEngineUtil.signRawData(context, "a", "123456", "c1", "2", false)[0]);
        assertEquals(refused, SafeEngineUtil.signRawDataWithP7(context, "a", "123456", "c1", "2", false, 1, "")[0]);
        assertEquals(refused, SafeEngineUtil.decodeEnveloper(context, "MA==", "c1", "123456")[0]);
        assertEquals(refused, SafeEngineUtil.dealD1Secret(context, "MA==", "c1", key, "123456")[0]);
        try {
            // verifyPin signals the refusal by throwing rather than through an array.
            SafeEngineUtil.verifyPin(context, key, "123456");
            fail("the pin was checked without a licence");
        } catch (ScskResultException e) {
            assertEquals(AlderelCryptoDevice.ERROR_LICENSE, e.getErrorCode());
        }
    }

    @Test
    public void keyPairsUnderThePinMakeRequestsAndSignatures() throws Exception {
        // The same checks run for an SM2 and an RSA pair; rsa picks the matching device call and
        // verifier algorithm.
        for (String kind : new String[]{"SM2", "RSA"}) {
            boolean rsa = kind.equals("RSA");
            AlderelCryptoDevice device = new AlderelCryptoDevice();
            AlderelCryptoDeviceGenKeyPairResponse pair = rsa ? device.genRSAkeyPairWithPin("123456") : device.genUCMkeyPairWithPin("123456");
            // The stored key data must not contain PRIVATE, as a PEM private key header would.
            assertTrue(pair.containerID.length() > 0 && !pair.data.contains("PRIVATE"));
            // Unlocks the pair with its pin; the request and signing calls below rely on that
            // unlocked state.
            device.verifyUserPinWithUcmKey(pair.data, "123456");
            // The leading slash of the DN is dropped and each further slash becomes a comma,
            // keeping the order of the parts.
            String byName = rsa ? device.genRSAcsrWithDN("/C=CN/CN=张三", EnumGmAlgorithmID.SHA256).data : device.genSM2csrWithDN("/C=CN/CN=张三").data;
            assertEquals("C=CN,CN=张三", p10(byName).getSubject().toString());
            JcaPKCS10CertificationRequest request = p10(rsa ? device.genRSAcsrWithDN("/C=CN/O=Example/CN=李四", EnumGmAlgorithmID.SHA256).data
                    : device.genSM2csrWithDN("/C=CN/O=Example/CN=李四").data);
            assertEquals("C=CN,O=Example,CN=李四", request.getSubject().toString());
            // The request's self-signature must verify under its own public key.
            assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(request.getPublicKey())));

            byte[] text = "原文".getBytes("UTF-8");
            // The raw signature is base64 and verifies against the request's key, so requests and
            // signatures use the same unlocked pair.
            String raw = rsa ? device.doRSAsignatureWithRaw(text, EnumGmAlgorithmID.SHA256).data : device.doSM2signatureWithRaw(text).data;
            Signature check = Signature.getInstance(rsa ? "SHA256withRSA" : "SM3withSM2", BC);
            check.initVerify(request.getPublicKey());
            check.update(text);
            assertTrue(check.verify(Base64.getDecoder().decode(raw)));

            byte[] cert = certify(request.getPublicKey());
            // Mode 1 embeds the content in the PKCS#7 and mode 0 leaves it out; for verification
            // the content is supplied again in both cases.
            for (int mode : new int[]{1, 0}) {
                String p7 = rsa ? device.doRSAsignatureWithRawPK7(text, cert, EnumGmAlgorithmID.SHA256, mode).data : device.doSM2signatureWithRawPk7(text, cert, mode).data;
                CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(p7));
                assertEquals(mode == 1, signed.getSignedContent() != null);
                assertTrue(new CMSSignedData(new CMSProcessableByteArray(text), signed.getEncoded()).getSignerInfos().getSigners().iterator().next()
                        .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(request.getPublicKey())));
            }
        }
    }

    @Test
    public void pinRulesAndPinChange() throws Exception {
        AlderelCryptoDevice device = new AlderelCryptoDevice();
        try {
            // A new device with no key unlocked refuses to sign with ERROR_LOCKED.
            device.doSM2signatureWithRaw(new byte[]{1});
            fail("signed with no key unlocked");
        } catch (ScskResultException e) {
            assertEquals(AlderelCryptoDevice.ERROR_LOCKED, e.getErrorCode());
        }
        String key = device.genUCMkeyPairWithPin("111111").data;
        // The change returns new key data; the new pin opens it, while the old pin on it and a
        // wrong pin on the original both give ERROR_PIN.
        String changed = device.changeUserPinWithUcmKey(key, "111111", "222222").data;
        device.verifyUserPinWithUcmKey(changed, "222222");
        for (String[] wrong : new String[][]{{changed, "111111"}, {key, "999999"}}) {
            try {
                device.verifyUserPinWithUcmKey(wrong[0], wrong[1]);
                fail("a wrong pin passed");
            } catch (ScskResultException e) {
                assertEquals(AlderelCryptoDevice.ERROR_PIN, e.getErrorCode());
            }
        }
        try {
            // A wrong old pin also stops a change with ERROR_PIN.
            device.changeUserPinWithUcmKey(key, "999999", "333333");
            fail("a wrong old pin passed");
        } catch (ScskResultException e) {
            assertEquals(AlderelCryptoDevice.ERROR_PIN, e.getErrorCode());
        }
    }

    @Test
    public void envelopesOpenWithPlainCoordinateAndPartKeys() throws Exception {
        AlderelCryptoDevice device = new AlderelCryptoDevice();
        String key = device.genUCMkeyPairWithPin("123456").data;
        device.verifyUserPinWithUcmKey(key, "123456");
        byte[] signCert = certify(p10(device.genSM2csrWithDN("/CN=n").data).getPublicKey());
        KeyPair encryption = sm2();
        byte[] encCert = certify(encryption.getPublic());
        // A separate SM2 encryption private key is wrapped in an envelope to the unlocked key's
        // own certificate; that wrapped key is what the decode calls take to open envelopes sealed
        // to the encryption certificate.
        String encryptKey = device.encodeEnveloperWithCert(encryption.getPrivate().getEncoded(), signCert).data;
        byte[] sealed = Base64.getDecoder().decode(device.encodeEnveloperWithCert("机密".getBytes("UTF-8"), encCert).data);
        // The 5652 envelope is opened by decodeEnveloperWithNational5652 with the same wrapped
        // key.
        byte[] national = Base64.getDecoder().decode(device.encodeEnveloperWithCert5652("国密".getBytes("UTF-8"), encCert, 1).data);
        assertEquals("机密", text(device.decodeEnveloperWithCipher(sealed, encryptKey)));
        assertEquals("国密", text(device.decodeEnveloperWithNational5652(national, encryptKey)));

        // The private scalar as big-endian bytes (toByteArray may prepend a zero byte), base64
        // encoded; symEncryptEncPrikeyD1 turns it into key data that decodeEnveloperWithCipher
        // accepts in place of the wrapped key.
        String d1 = base64(((BCECPrivateKey) encryption.getPrivate()).getD().toByteArray());
        String coordinate = device.symEncryptEncPrikeyD1(d1, "c1", "device", "123456").data;
        assertEquals("机密", text(device.decodeEnveloperWithCipher(sealed, coordinate)));

        // An envelope sealed to the unlocked signing certificate opens with the Part calls, which
        // take no key argument; one sealed to the encryption certificate fails with ERROR_DECRYPT.
        byte[] toSigningKey = Base64.getDecoder().decode(device.encodeEnveloperWithCert("part".getBytes(), signCert).data);
        assertEquals("part", text(device.decodeEnveloperWithCipherPart(toSigningKey)));
        assertEquals("part", text(device.decodeEnveloperWithCipherPartNational5652(toSigningKey)));
        try {
            device.decodeEnveloperWithCipherPart(sealed);
            fail("an envelope to another key opened");
        } catch (ScskResultException e) {
            assertEquals(AlderelCryptoDevice.ERROR_DECRYPT, e.getErrorCode());
        }
    }

    /**
     * Decodes a base64 response and reads it as UTF-8.
     */
    private static String text(AlderelCryptoDeviceResponse response) throws Exception {
        return new String(Base64.getDecoder().decode(response.data), "UTF-8");
    }

    @Test
    public void unlicensedLibraryCalls() throws Exception {
        // Type 1 is compared with a fixed base64 value and type 3 with the JDK's SHA-256 in
        // base64.
        assertEquals("Zsfw9GLu7dnR8tRr3BDk4kFnxIdc8veiKX2gK49LqOA=", SafeEngineUtil.getSHADigest("abc", "1"));
        assertEquals(base64(java.security.MessageDigest.getInstance("SHA-256").digest("abc".getBytes())), SafeEngineUtil.getSHADigest("abc", "3"));
        assertEquals("SCSK 3.0", SafeEngineUtil.getSCSKVersion());

        KeyPair signing = sm2();
        String signCert = base64(certify(signing.getPublic()));
        Signature signature = Signature.getInstance("SM3withSM2", BC);
        signature.initSign(signing.getPrivate());
        signature.update("abc".getBytes());
        String signed = base64(signature.sign());
        // The fifth argument 0 takes the content as given and 1 decodes it from base64 first; a
        // match returns 0 and altered content returns 4.
        assertEquals("0", SafeEngineUtil.verifySign(signCert, "abc", signed, "2", "0")[0]);
        assertEquals("0", SafeEngineUtil.verifySign(signCert, "YWJj", signed, "2", "1")[0]);
        assertEquals("4", SafeEngineUtil.verifySign(signCert, "abd", signed, "2", "0")[0]);
        assertEquals("0", SafeEngineUtil.encodeEnveloper(context, signCert, "secret")[0]);

        // Detail item 1 is the certificate version, reported as V3.
        assertEquals("V3", SafeEngineUtil.getCertDetail(signCert, "1"));
        try {
            // The chain comes from another certify call with a different CA key, so verifyCert
            // throws code 4.
            SafeEngineUtil.verifyCert(signCert, base64(certify(sm2().getPublic())), "0");
            fail("a certificate passed with a chain that did not issue it");
        } catch (ScskResultException e) {
            assertEquals(4, e.getErrorCode());
        }
        try {
            // certify adds no extensions, so the key-usage OID is absent and the lookup throws
            // code 5.
            SafeEngineUtil.getCertExtension(signCert, "2.5.29.15");
            fail("an absent extension was found");
        } catch (ScskResultException e) {
            assertEquals(5, e.getErrorCode());
        }
        // A null cert yields the no-such-certificate message.
        assertEquals("不存在此证书", SafeEngineUtil.errorCertMessage(context, null));

        // failures that come before the licence check: unreadable base64 content, an unknown container
        assertEquals("-1", SafeEngineUtil.signRawData(context, "not base64!", "123456", "c1", "2", true)[0]);
        // An unknown container answers -1 with the no-matching-private-key message.
        assertEquals("-1/无对应私钥", String.join("/", SafeEngineUtil.changePinWithContainerId(context, "none", "123456", "654321")));
        // a certificate's error message carries no key and no pin
        Cert cert = new Cert();
        cert.setContainerId("c9");
        cert.setPrivateKey("private-key");
        cert.setEncryptKey("encrypt-key");
        cert.setPin("123456");
        // decryptAES turns the message back into a query-style string that begins
        // containerId=c9&deviceId=.
        String message = SafeEngineUtil.decryptAES(SafeEngineUtil.errorCertMessage(context, cert));
        assertTrue(message, message.startsWith("containerId=c9&deviceId=") && !message.contains("-key") && !message.contains("123456"));
    }
}
