package com.alderel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alderel.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The certificate jobs through the page bridge, with certificates from the run's small CA. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class CertificateRoundTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.run("start app https://e.test/#/");
        host.run("grant");
    }

    private JSONObject page(String json) throws Exception {
        String line = host.run(json).get(0);
        return new JSONObject(line.substring("return: ".length()));
    }

    private String certificate(String algorithm, String pin, String keyVariable) throws Exception {
        page("{\"action\":\"generateP10\",\"params\":{\"pin\":\"" + pin + "\",\"commonName\":\"张三\",\"algorithmType\":\"" + algorithm + "\"}}");
        host.run("ca");
        assertEquals(0, page("{\"action\":\"saveCert\",\"params\":{\"containerId\":\"${containerId}\",\"signCert\":\"${signCert}\",\"encryptCert\":\"${encryptCert}\",\"encryptKey\":\"${"
                + keyVariable + "}\",\"userInfo\":\"{\\\"signAlg\\\":\\\"" + algorithm + "\\\"}\"}}").getInt("code"));
        return "${containerId}";
    }

    @Test
    public void sm2SignVerifyEnvelopeAndWrongPin() throws Exception {
        String id = certificate("2", "123456", "encryptKey");
        assertEquals("CN=张三,C=CN", page("{\"action\":\"certItem\",\"params\":{\"cert\":\"${signCert}\",\"itemNo\":\"7\"}}").getJSONObject("data").getString("item"));
        assertEquals(0, page("{\"action\":\"verifyPin\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"123456\"}}").getInt("code"));
        assertEquals("pin error", page("{\"action\":\"verifyPin\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"1\"}}").getString("msg"));
        assertEquals(0, page("{\"action\":\"sign\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"123456\",\"content\":\"原文\",\"algorithmType\":\"2\"}}").getInt("code"));
        assertEquals(0, page("{\"action\":\"verifySignature\",\"params\":{\"signCert\":\"${signCert}\",\"content\":\"原文\",\"signature\":\"${signature}\",\"algorithmId\":\"2\"}}").getInt("code"));
        assertEquals(4, page("{\"action\":\"verifySignature\",\"params\":{\"signCert\":\"${signCert}\",\"content\":\"改\",\"signature\":\"${signature}\",\"algorithmId\":\"2\"}}").getInt("code"));
        assertEquals("密码错误", page("{\"action\":\"sign\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"1\",\"content\":\"原文\",\"algorithmType\":\"2\"}}").getString("msg"));
        page("{\"action\":\"encodeEnveloper\",\"params\":{\"encryptCert\":\"${encryptCert}\",\"plain\":\"机密\"}}");
        for (String share : new String[]{"0", "1"}) {
            assertEquals("机密", page("{\"action\":\"decodeEnveloper\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"123456\",\"cipher\":\"${cipher}\",\"share\":\"" + share + "\"}}")
                    .getJSONObject("data").getString("plain"));
        }
        assertEquals(6, page("{\"action\":\"decodeEnveloper\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"1\",\"cipher\":\"${cipher}\"}}").getInt("code"));
        assertEquals(0, page("{\"action\":\"deleteCert\",\"params\":{\"containerId\":\"" + id + "\"}}").getInt("code"));
        assertEquals("证书不存在", page("{\"action\":\"decodeEnveloper\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"123456\",\"cipher\":\"${cipher}\"}}").getString("msg"));
    }

    @Test
    public void rsaPkcs7SignatureTokenAndPinChange() throws Exception {
        String id = certificate("1", "111111", "encryptKey");
        JSONObject p7 = page("{\"action\":\"sign\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"111111\",\"content\":\"order\",\"algorithmType\":\"1\",\"share\":\"1\"}}");
        org.bouncycastle.cms.CMSSignedData signed = new org.bouncycastle.cms.CMSSignedData(java.util.Base64.getDecoder().decode(p7.getJSONObject("data").getString("signature")));
        org.bouncycastle.cms.SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        org.bouncycastle.cert.X509CertificateHolder cert = (org.bouncycastle.cert.X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(new org.bouncycastle.cms.CMSSignedData(new org.bouncycastle.cms.CMSProcessableByteArray("order".getBytes("UTF-8")), signed.getEncoded())
                .getSignerInfos().getSigners().iterator().next().verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder().build(cert)));

        assertEquals(0, page("{\"action\":\"changePin\",\"params\":{\"containerId\":\"" + id + "\",\"oldPin\":\"111111\",\"newPin\":\"222222\"}}").getInt("code"));
        assertEquals(0, page("{\"action\":\"resetPin\",\"params\":{\"containerId\":\"" + id + "\",\"newPin\":\"333333\"}}").getInt("code"));
        assertEquals(0, page("{\"action\":\"verifyPin\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"333333\"}}").getInt("code"));

        page("{\"action\":\"getCertToken\"}");
        String sign = "{\"action\":\"sign\",\"params\":{\"containerId\":\"" + id + "\",\"token\":\"${token}\",\"content\":\"o\",\"algorithmType\":\"1\"}}";
        assertEquals(0, page(sign).getInt("code"));
        assertEquals("免密token无效", page(sign).getString("msg"));
    }

    @Test
    public void coordinateEncryptionKeyDecodesBothForms() throws Exception {
        page("{\"action\":\"setEnvConfiguration\",\"params\":{\"release\":\"0\",\"isCoordinateEncryptKey\":\"1\"}}");
        String id = certificate("2", "555555", "encryptKeyD1");
        page("{\"action\":\"encodeEnveloper\",\"params\":{\"encryptCert\":\"${encryptCert}\",\"plain\":\"协同\"}}");
        for (String share : new String[]{"0", "1"}) {
            assertEquals("协同", page("{\"action\":\"decodeEnveloper\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"555555\",\"cipher\":\"${cipher}\",\"share\":\"" + share + "\"}}")
                    .getJSONObject("data").getString("plain"));
        }
        assertEquals(0, page("{\"action\":\"resetPin\",\"params\":{\"containerId\":\"" + id + "\",\"newPin\":\"666666\"}}").getInt("code"));
        assertEquals("协同", page("{\"action\":\"decodeEnveloper\",\"params\":{\"containerId\":\"" + id + "\",\"pin\":\"666666\",\"cipher\":\"${cipher}\"}}")
                .getJSONObject("data").getString("plain"));
    }
}
