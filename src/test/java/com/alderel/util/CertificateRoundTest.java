/*
 * Drives the app page's certificate actions through Host and checks each JSON answer. Every page
 * call runs one action string with host.run and parses the first printed line as JSON after its
 * "return: " prefix. setUp starts the app at a fixed URL and issues grant before each test. Action
 * strings hold placeholders such as ${signCert}, which host.run resolves, and each test runs a ca
 * command before it uses them. The tests cover signature verification, envelopes and certificate
 * fields, the licence refusal of the key-using actions, and the save, read, list and delete round
 * of the store.
 */
package com.alderel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alderel.dao.Cert;
import com.alderel.example.Host;
import com.alderel.scsk.AlderelCryptoDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The certificate jobs on the app page, with certificates and signatures from the run's small CA;
 * the actions that pass the licence check end in its refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class CertificateRoundTest {

    /**
     * Expected msg prefix for refused actions. The generateP10 check compares it exactly, with
     * "/9" and the errorCode appended. The loop over the key actions only requires the msg to
     * start with it.
     */
    private static final String REFUSED = "no licence granted: the licence service can't be reached";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.run("start app https://e.test/#/");
        host.run("grant");
    }

    /**
     * Reads only the first line that host.run returns. A line shorter than "return: " throws
     * StringIndexOutOfBoundsException, and a line whose remainder is not a JSON object throws
     * JSONException.
     */
    private JSONObject page(String json) throws Exception {
        String line = host.run(json).get(0);
        return new JSONObject(line.substring("return: ".length()));
    }

    /** A key container as generateP10 leaves it in the store: the device's key under the pin. */
    public static void storeContainer(Context context, String containerId, String pin) throws Exception {
        // Only the container id, pin and private key are set here; the certificates come later
        // through the page's saveCert action. certificateStoreOnTheAppPage shows that saveCert
        // answers "证书不存在" until this method has stored the container.
        Cert cert = new Cert();
        cert.setContainerId(containerId);
        cert.setPin(pin);
        cert.setPrivateKey(new AlderelCryptoDevice().genUCMkeyPairWithPin(pin).data);
        SpUtil.getInstance(context).saveCert(cert);
    }

    @Test
    public void signatureEnvelopeAndCertificateItemsWithoutTheDevice() throws Exception {
        // Each pair gives the algorithm name for the ca command and the algorithmId the page
        // expects, "2" for SM2 and "1" for RSA.
        for (String[] kind : new String[][]{{"SM2", "2"}, {"RSA", "1"}}) {
            host.run("ca " + kind[0] + " 张三 原文");
            String verify = "{\"action\":\"verifySignature\",\"params\":{\"signCert\":\"${signCert}\",\"content\":\"%s\",\"signature\":\"${signature}\",\"algorithmId\":\"" + kind[1] + "\"}}";
            // The signature verifies (code 0) over the text given to the ca command. It gives 4
            // when the content is changed to "改", so a mismatch is told apart from success by the
            // code alone.
            assertEquals(0, page(String.format(verify, "原文")).getInt("code"));
            assertEquals(4, page(String.format(verify, "改")).getInt("code"));
            // The cipher is standard base64 of a CMS enveloped-data structure, which is why
            // BouncyCastle can parse it below.
            String cipher = page("{\"action\":\"encodeEnveloper\",\"params\":{\"encryptCert\":\"${encryptCert}\",\"plain\":\"机密\"}}").getJSONObject("data").getString("cipher");
            // itemNo "2" returns the certificate serial number as hex, which is checked below
            // against the envelope's recipient serial.
            String serial = page("{\"action\":\"certItem\",\"params\":{\"cert\":\"${encryptCert}\",\"itemNo\":\"2\"}}").getJSONObject("data").getString("item");
            org.bouncycastle.cms.RecipientInformation recipient = new org.bouncycastle.cms.CMSEnvelopedData(java.util.Base64.getDecoder().decode(cipher))
                    .getRecipientInfos().getRecipients().iterator().next();
            // The recipient id is either a key-agreement or a key-transport id depending on the
            // certificate's key type, and both carry the serial of the encryption certificate.
            assertEquals(new java.math.BigInteger(serial, 16), recipient.getRID() instanceof org.bouncycastle.cms.KeyAgreeRecipientId
                    ? ((org.bouncycastle.cms.KeyAgreeRecipientId) recipient.getRID()).getSerialNumber()
                    : ((org.bouncycastle.cms.KeyTransRecipientId) recipient.getRID()).getSerialNumber());
            // itemNo "7" returns the subject, printed with CN first and C last.
            assertEquals("CN=张三,C=CN", page("{\"action\":\"certItem\",\"params\":{\"cert\":\"${signCert}\",\"itemNo\":\"7\"}}").getJSONObject("data").getString("item"));
            assertEquals(0, page("{\"action\":\"certExtension\",\"params\":{\"cert\":\"${signCert}\",\"oid\":\"2.5.29.15\"}}").getInt("code"));
        }
    }

    @Test
    public void licenceRefusalReachesTheAppPage() throws Exception {
        // Key generation is refused whether the subject comes as a commonName or as a full DN.
        for (String who : new String[]{"\"commonName\":\"张三\"", "\"DN\":\"/C=CN/CN=李四\""}) {
            JSONObject refused = page("{\"action\":\"generateP10\",\"params\":{\"pin\":\"123456\"," + who + ",\"algorithmType\":\"2\"}}");
            // Message and errorCode are joined into one string so that a failing run shows both
            // values.
            assertEquals(REFUSED + "/9", refused.getString("msg") + "/" + refused.getJSONObject("data").getString("errorCode"));
        }
        // The container and its pin are stored first so that every action below names an existing
        // container and reaches the licence check.
        storeContainer(host.activity(), "c1", "123456");
        host.run("ca SM2 张三");
        // userInfo is itself a JSON string, escaped inside the outer JSON, that gives signAlg "2".
        page("{\"action\":\"saveCert\",\"params\":{\"containerId\":\"c1\",\"signCert\":\"${signCert}\",\"encryptCert\":\"${encryptCert}\",\"encryptKey\":\"${encryptKey}\",\"userInfo\":\"{\\\"signAlg\\\":\\\"2\\\"}\"}}");
        // Each entry is the rest of a JSON object after "action": and page() wraps it in braces.
        // sign and decodeEnveloper appear twice, once with share "1".
        String[] actions = {
                "\"sign\",\"params\":{\"containerId\":\"c1\",\"pin\":\"123456\",\"content\":\"c\",\"algorithmType\":\"2\"}",
                "\"sign\",\"params\":{\"containerId\":\"c1\",\"pin\":\"123456\",\"content\":\"c\",\"algorithmType\":\"2\",\"share\":\"1\"}",
                "\"verifyPin\",\"params\":{\"containerId\":\"c1\",\"pin\":\"123456\"}",
                "\"changePin\",\"params\":{\"containerId\":\"c1\",\"oldPin\":\"123456\",\"newPin\":\"654321\"}",
                "\"resetPin\",\"params\":{\"containerId\":\"c1\",\"newPin\":\"654321\"}",
                "\"decodeEnveloper\",\"params\":{\"containerId\":\"c1\",\"pin\":\"123456\",\"cipher\":\"MA==\"}",
                "\"decodeEnveloper\",\"params\":{\"containerId\":\"c1\",\"pin\":\"123456\",\"cipher\":\"MA==\",\"share\":\"1\"}"};
        for (String action : actions) {
            JSONObject answer = page("{\"action\":" + action + "}");
            // The action and the full answer are included as the failure message, so a failure
            // shows which action answered with what.
            assertTrue(action + " " + answer, answer.getString("msg").startsWith(REFUSED));
            // nothing derived from the stored pin goes back to the page
            assertTrue(action + " " + answer, !answer.toString().contains(SafeEngineUtil.getStrHash("123456")));
        }
    }

    @Test
    public void certificateStoreOnTheAppPage() throws Exception {
        // The order of the steps matters: the first save must fail because container c1 does not
        // exist yet.
        host.run("ca SM2 张三");
        String save = "{\"action\":\"saveCert\",\"params\":{\"containerId\":\"c1\",\"signCert\":\"${signCert}\",\"encryptCert\":\"${encryptCert}\",\"encryptKey\":\"${encryptKey}\",\"userInfo\":\"u\"}}";
        assertEquals("证书不存在", page(save).getString("msg"));
        storeContainer(host.activity(), "c1", "123456");
        // After storeContainer, the same save request succeeds.
        assertEquals(0, page(save).getInt("code"));
        // readCert returns the userInfo that was saved, and readAllCerts lists c1 as its first
        // entry.
        assertEquals("u", page("{\"action\":\"readCert\",\"params\":{\"containerId\":\"c1\"}}").getJSONObject("data").getString("userInfo"));
        assertEquals("c1", page("{\"action\":\"readAllCerts\"}").getJSONObject("data").getJSONArray("certList").getJSONObject(0).getString("containerId"));
        assertEquals(0, page("{\"action\":\"deleteCert\",\"params\":{\"containerId\":\"c1\"}}").getInt("code"));
        // After deleteCert, readCert gives the same "证书不存在" message as before the container was
        // stored.
        assertEquals("证书不存在", page("{\"action\":\"readCert\",\"params\":{\"containerId\":\"c1\"}}").getString("msg"));
    }
}
