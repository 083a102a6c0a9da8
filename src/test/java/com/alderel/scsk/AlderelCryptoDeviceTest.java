package com.alderel.scsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alderel.dao.Cert;
import com.alderel.example.Host;
import com.alderel.util.SafeEngineUtil;
import com.alderel.util.SpUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Signature;
import java.util.Base64;

/** The device through SafeEngineUtil, as the bridges join it. */
@RunWith(RobolectricTestRunner.class)
public class AlderelCryptoDeviceTest {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private Context context;

    @Before
    public void setUp() {
        Host.freshInstall();
        context = RuntimeEnvironment.getApplication();
    }

    private static JcaPKCS10CertificationRequest p10(String base64) throws Exception {
        return new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(Base64.getDecoder().decode(base64)).toASN1Structure())
                .setProvider(BC);
    }

    @Test
    public void generateP10KeepsTheKeyUnderThePinAndSigns() throws Exception {
        for (String signAlg : new String[]{"2", "1"}) {
            String[] made = SafeEngineUtil.generateP10(context, "123456", "张三", signAlg);
            JcaPKCS10CertificationRequest request = p10(made[1]);
            assertEquals("C=CN,CN=张三", request.getSubject().toString());
            assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(request.getPublicKey())));
            Cert cert = SpUtil.getInstance(context).getCert(made[0]);
            assertFalse(cert.getPrivateKey().contains("PRIVATE"));
            assertTrue(SafeEngineUtil.verifyPin(context, cert.getPrivateKey(), "123456"));
            try {
                SafeEngineUtil.verifyPin(context, cert.getPrivateKey(), "654321");
                fail("a wrong pin passed");
            } catch (ScskResultException e) {
                assertEquals(AlderelCryptoDevice.ERROR_PIN, e.getErrorCode());
            }

            String[] signed = SafeEngineUtil.signRawData(context, "原文", "123456", made[0], signAlg, false);
            assertEquals("0", signed[0]);
            Signature check = Signature.getInstance(signAlg.equals("1") ? "SHA256withRSA" : "SM3withSM2", BC);
            check.initVerify(request.getPublicKey());
            check.update("原文".getBytes("UTF-8"));
            assertTrue(check.verify(Base64.getDecoder().decode(signed[1])));
            assertEquals("密码错误", SafeEngineUtil.signRawData(context, "原文", "000000", made[0], signAlg, false)[1]);
        }
    }

    @Test
    public void changePinReencryptsTheKey() throws Exception {
        String[] made = SafeEngineUtil.generateP10(context, "111111", "n", "2");
        String key = SpUtil.getInstance(context).getCert(made[0]).getPrivateKey();
        String[] changed = SafeEngineUtil.changePin(context, key, "111111", "222222");
        assertEquals("0", changed[0]);
        assertTrue(SafeEngineUtil.verifyPin(context, changed[1], "222222"));
        try {
            SafeEngineUtil.changePin(context, key, "999999", "222222");
            fail("a wrong old pin passed");
        } catch (ScskResultException e) {
            assertEquals(AlderelCryptoDevice.ERROR_PIN, e.getErrorCode());
        }
    }

    @Test
    public void digestsAndVersion() throws Exception {
        assertEquals("Zsfw9GLu7dnR8tRr3BDk4kFnxIdc8veiKX2gK49LqOA=", SafeEngineUtil.getSHADigest("abc", "1"));
        assertEquals(Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest("abc".getBytes())),
                SafeEngineUtil.getSHADigest("abc", "3"));
        assertEquals("SCSK 3.0", SafeEngineUtil.getSCSKVersion());
    }

    /** The small CA of the test: a certificate for a public key, issued by a fresh SM2 CA key. */
    private static byte[] certify(java.security.PublicKey key) throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new java.security.spec.ECGenParameterSpec("sm2p256v1"));
        java.security.KeyPair ca = generator.generateKeyPair();
        return new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(new org.bouncycastle.asn1.x500.X500Name("CN=CA"),
                java.math.BigInteger.ONE, new java.util.Date(System.currentTimeMillis() - 60000), new java.util.Date(System.currentTimeMillis() + 86400000L),
                new org.bouncycastle.asn1.x500.X500Name("CN=user"), key)
                .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(ca.getPrivate())).getEncoded();
    }

    /** What the CA hands out with a certificate: a CMS envelope to the signing certificate. */
    private static String envelopeTo(byte[] cert, byte[] content) throws Exception {
        java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
                .getInstance("X.509", BC).generateCertificate(new java.io.ByteArrayInputStream(cert));
        org.bouncycastle.cms.CMSEnvelopedDataGenerator generator = new org.bouncycastle.cms.CMSEnvelopedDataGenerator();
        java.security.KeyPairGenerator ephemeral = java.security.KeyPairGenerator.getInstance("EC", BC);
        ephemeral.initialize(new java.security.spec.ECGenParameterSpec("sm2p256v1"));
        java.security.KeyPair pair = ephemeral.generateKeyPair();
        generator.addRecipientInfoGenerator(new org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator(
                org.bouncycastle.cms.CMSAlgorithm.ECDH_SHA256KDF, pair.getPrivate(), pair.getPublic(), org.bouncycastle.cms.CMSAlgorithm.AES256_WRAP)
                .addRecipient(x509).setProvider(BC));
        return Base64.getEncoder().encodeToString(generator.generate(new org.bouncycastle.cms.CMSProcessableByteArray(content),
                new org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder(org.bouncycastle.cms.CMSAlgorithm.AES256_CBC).setProvider(BC).build()).getEncoded());
    }

    @Test
    public void envelopesRoundTripWithPlainAndCoordinateKeys() throws Exception {
        String[] made = SafeEngineUtil.generateP10(context, "123456", "n", "2");
        byte[] signCert = certify(p10(made[1]).getPublicKey());
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new java.security.spec.ECGenParameterSpec("sm2p256v1"));
        java.security.KeyPair encryption = generator.generateKeyPair();
        String encCert = Base64.getEncoder().encodeToString(certify(encryption.getPublic()));
        Cert cert = SpUtil.getInstance(context).getCert(made[0]);
        cert.setSignCert(Base64.getEncoder().encodeToString(signCert));
        cert.setEncryptCert(encCert);
        cert.setUserInfo("{\"signAlg\":\"2\"}");
        cert.setEncryptKey(envelopeTo(signCert, encryption.getPrivate().getEncoded()));
        SpUtil.getInstance(context).saveCert(cert);

        String[] sealed = SafeEngineUtil.encodeEnveloper(context, encCert, "机密 text");
        assertEquals("0", sealed[0]);
        assertEquals("机密 text", SafeEngineUtil.decodeEnveloper(context, sealed[1], made[0], "123456")[1]);
        assertEquals("" + AlderelCryptoDevice.ERROR_PIN, SafeEngineUtil.decodeEnveloper(context, sealed[1], made[0], "000000")[0]);
        String national = new AlderelCryptoDevice().encodeEnveloperWithCert5652("国密 text".getBytes("UTF-8"), Base64.getDecoder().decode(encCert), 1).data;
        assertEquals("国密 text", SafeEngineUtil.decodeEnveloper5652(context, national, made[0], "123456")[1]);

        java.math.BigInteger d = ((org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey) encryption.getPrivate()).getD();
        String d1Secret = envelopeTo(signCert, ("{\"d1\":\"" + Base64.getEncoder().encodeToString(d.toByteArray()) + "\"}").getBytes());
        String[] coordinate = SafeEngineUtil.dealD1Secret(context, d1Secret, made[0], cert.getPrivateKey(), "123456");
        assertEquals("0", coordinate[0]);
        cert.setEncryptKey(coordinate[1]);
        SpUtil.getInstance(context).saveCert(cert);
        assertEquals("机密 text", SafeEngineUtil.decodeEnveloper(context, sealed[1], made[0], "123456")[1]);
    }

    @Test
    public void remainingLibraryCalls() throws Exception {
        String[] made = SafeEngineUtil.generateP10WithOU(context, "123456", "n", "2", "Dept");
        assertEquals("C=CN,CN=n,OU=Dept", p10(made[1]).getSubject().toString());
        Cert cert = SpUtil.getInstance(context).getCert(made[0]);
        String key = cert.getPrivateKey();

        String[] signed = SafeEngineUtil.signRawDataWithPrivateKey(context, "YWJj", "123456", key, "2", true);
        assertEquals("0", signed[0]);
        byte[] signCert = certify(p10(made[1]).getPublicKey());
        String signCertText = Base64.getEncoder().encodeToString(signCert);
        assertEquals("0", SafeEngineUtil.verifySign(signCertText, "abc", signed[1], "2", "0")[0]);
        assertEquals("4", SafeEngineUtil.verifySign(signCertText, "abd", signed[1], "2", "0")[0]);

        assertEquals("0", SafeEngineUtil.changePinWithContainerId(context, made[0], "123456", "654321")[0]);
        assertTrue(SafeEngineUtil.verifyPin(context, SpUtil.getInstance(context).getCert(made[0]).getPrivateKey(), "654321", false));
        key = SpUtil.getInstance(context).getCert(made[0]).getPrivateKey();

        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new java.security.spec.ECGenParameterSpec("sm2p256v1"));
        java.security.KeyPair encryption = generator.generateKeyPair();
        String encCert = Base64.getEncoder().encodeToString(certify(encryption.getPublic()));
        String encryptKey = envelopeTo(signCert, encryption.getPrivate().getEncoded());
        String sealed = SafeEngineUtil.encodeEnveloper(context, encCert, "secret")[1];
        assertEquals("secret", SafeEngineUtil.decodeEnveloperWithEnKey(context, sealed, made[0], encryptKey, "654321", "")[1]);
        String toSignKey = envelopeTo(signCert, "part".getBytes());
        assertEquals("part", SafeEngineUtil.decodeEnveloperPart(context, toSignKey, key, "654321")[1]);

        assertEquals("V3", SafeEngineUtil.getCertDetail(signCertText, "1"));
        try {
            SafeEngineUtil.verifyCert(signCertText, encCert, "0");
            fail("a certificate passed with a chain that did not issue it");
        } catch (ScskResultException e) {
            assertEquals(4, e.getErrorCode());
        }
        try {
            SafeEngineUtil.getCertExtension(signCertText, "2.5.29.15");
            fail("an absent extension was found");
        } catch (ScskResultException e) {
            assertEquals(5, e.getErrorCode());
        }
        assertEquals("不存在此证书", SafeEngineUtil.errorCertMessage(context, null));
    }
}
