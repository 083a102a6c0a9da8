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
}
