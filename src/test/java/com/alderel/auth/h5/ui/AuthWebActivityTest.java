/*
 * Robolectric tests of the auth web page: how each entry starts it, how a completion reaches the
 * opener after a delay, the certificate store, certificate jobs on Base64 content, and refusal of
 * PIN and key actions without a licence. The last test covers pages opened from another page that
 * report back to it. call() asks the bridge directly. page() sends a line through Host and parses
 * the answer that Host prints after "return: ". The certificate tests first run a "ca" command
 * whose results later lines refer to through ${...} placeholders.
 */
package com.alderel.auth.h5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alderel.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class AuthWebActivityTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private JSONObject call(String json) throws Exception {
        return new JSONObject(host.nativeMethod(json));
    }

    @Test
    public void entriesStartTheAuthPageWithTheirExtrasAndCodes() throws Exception {
        // Each entry shows its intent extras and request code. isIss=true becomes mode=true, and
        // the for-result entries use request code 1 while openPage uses 5.
        assertEquals("started: .ui.AuthWebActivity {mode=true, url=https://e.test/a}", host.run("start auth https://e.test/a isIss=true").get(0));
        assertEquals("started: .ui.AuthWebActivity {url=https://e.test/a} requestCode=1", host.run("start authForResult https://e.test/a").get(0));
        assertEquals("started: .ui.AuthWebActivity {url=https://e.test/p} requestCode=5", host.run("start openPage https://e.test/p").get(0));
        assertEquals("started: .ui.AuthWebActivity {idNumber=2, name=n, phone=3, url=https://e.test/a} requestCode=1",
                host.run("start authWithUserForResult https://e.test/a name=n idNumber=2 phone=3").get(0));
        // The name, id number and phone given at start come back from getUserInfo.
        JSONObject user = call("{\"action\":\"getUserInfo\"}").getJSONObject("data");
        assertEquals("n/2/3", user.getString("name") + "/" + user.getString("idNumber") + "/" + user.getString("phone"));
    }

    @Test
    public void completionReachesTheOpenerAfterHalfASecondAndClosingCancels() throws Exception {
        // After a completion the page waits before finishing. "wait 700" passes that half-second
        // delay, and the opener then gets -1 (RESULT_OK) with the code and state as extras.
        host.run("start authForResult https://e.test/a");
        host.run("{\"action\":\"authCompletion\",\"params\":{\"code\":\"0\",\"state\":\"ok\"}}");
        List<String> printed = host.run("wait 700");
        assertTrue(printed.toString(), printed.get(0).startsWith("finished: AuthWebActivity result=-1 {code=0, state=ok"));
        host.run("start authForResult https://e.test/a");
        // Back before any completion cancels with result 0.
        assertEquals("finished: AuthWebActivity result=0", host.run("back").get(0));
    }

    @Test
    public void certificateStoreGoesThroughTheCertDatabase() throws Exception {
        host.run("start auth https://e.test/a");
        // saveCert writes to SpUtil's store, as the direct getCert read proves.
        call("{\"action\":\"saveCert\",\"params\":{\"containerId\":\"c1\",\"signCert\":\"S\",\"encryptCert\":\"E\",\"encryptKey\":\"K\",\"userInfo\":\"U\"}}");
        assertEquals("S", com.alderel.util.SpUtil.getInstance(host.activity()).getCert("c1").getSignCert());
        assertEquals("E", call("{\"action\":\"readCert\",\"params\":{\"containerId\":\"c1\"}}").getJSONObject("data").getString("encryptCert"));
        // The list of all certificates gives the container id and user info but leaves out the
        // encryption key and PIN.
        JSONObject listed = call("{\"action\":\"readAllCerts\"}").getJSONObject("data").getJSONArray("certList").getJSONObject(0);
        assertEquals("c1/U", listed.getString("containerId") + "/" + listed.getString("userInfo"));
        assertTrue(!listed.has("encryptKey") && !listed.has("pin"));
        call("{\"action\":\"deleteCert\",\"params\":{\"containerId\":\"c1\"}}");
        assertEquals(0, call("{\"action\":\"readAllCerts\"}").getJSONObject("data").getJSONArray("certList").length());
        // A save without an encryption key is refused.
        assertEquals("加密私钥为空", call("{\"action\":\"saveCert\",\"params\":{\"containerId\":\"c1\",\"signCert\":\"S\",\"encryptCert\":\"E\"}}").getString("msg"));
    }

    @Test
    public void certificateJobsOnTheAuthPageVerifyBase64Content() throws Exception {
        host.run("start auth https://e.test/a");
        // The "ca" command creates an SM2 signing and encryption certificate, and the trailing
        // text is the content that ${signature} signs.
        host.run("ca SM2 张三 原文");
        String verify = "{\"action\":\"verifySignature\",\"params\":{\"signCert\":\"${signCert}\",\"content\":\"%s\",\"signature\":\"${signature}\",\"algorithmId\":\"2\"}}";
        // The first content is the signed text and verifies with code 0. The second is different
        // content and must fail with -1.
        assertEquals(0, page(String.format(verify, "5Y6f5paH")).getInt("code"));
        assertEquals(-1, page(String.format(verify, "5pS5")).getInt("code"));
        assertEquals(0, page("{\"action\":\"encodeEnveloper\",\"params\":{\"encryptCert\":\"${encryptCert}\",\"plain\":\"机密\"}}").getInt("code"));
        // Item number 7 is expected to give the subject as a CN and C string.
        assertEquals("CN=张三,C=CN", page("{\"action\":\"certItem\",\"params\":{\"cert\":\"${signCert}\",\"itemNo\":\"7\"}}").getJSONObject("data").getString("item"));
        assertEquals(0, page("{\"action\":\"certExtension\",\"params\":{\"cert\":\"${signCert}\",\"oid\":\"2.5.29.15\"}}").getInt("code"));
    }

    @Test
    public void licenceRefusalReachesTheAuthPage() throws Exception {
        host.run("start auth https://e.test/a");
        host.run("ca SM2 张三");
        host.run("{\"action\":\"saveCert\",\"params\":{\"containerId\":\"c1\",\"signCert\":\"${signCert}\",\"encryptCert\":\"${encryptCert}\",\"encryptKey\":\"${encryptKey}\",\"userInfo\":\"{}\"}}");
        String[] actions = {
                "\"generateP10\",\"params\":{\"pin\":\"123456\",\"commonName\":\"张三\",\"algorithmType\":\"2\"}",
                "\"sign\",\"params\":{\"containerId\":\"c1\",\"pin\":\"123456\",\"content\":\"5Y6f5paH\",\"algorithmType\":\"2\"}",
                "\"verifyPin\",\"params\":{\"containerId\":\"c1\",\"pin\":\"123456\"}",
                "\"changePin\",\"params\":{\"containerId\":\"c1\",\"oldPin\":\"123456\",\"newPin\":\"654321\"}",
                "\"decodeEnveloper\",\"params\":{\"containerId\":\"c1\",\"pin\":\"123456\",\"cipher\":\"MA==\"}"};
        // Every PIN or private-key action is refused with the licence message. The action string
        // is the assertion message, so a failure names it.
        for (String action : actions) {
            assertEquals(action, "no licence granted: the licence service can't be reached", page("{\"action\":" + action + "}").getString("msg"));
        }
    }

    /**
     * Reads the first printed line and drops its "return: " prefix before parsing.
     */
    private JSONObject page(String json) throws Exception {
        return new JSONObject(host.run(json).get(0).substring("return: ".length()));
    }

    @Test
    public void pagesOpenedFromAPageReportBack() throws Exception {
        // The face-auth action opens the auth page with its params, so the opened page reads the
        // given name back.
        host.run("start app https://e.test/#/");
        host.run("grant");
        host.run("{\"action\":\"faceAuth\",\"callback\":\"onFace\",\"callbackId\":\"f\",\"params\":{\"urlString\":\"https://e.test/f\",\"name\":\"n\"}}");
        assertEquals("n", call("{\"action\":\"getUserInfo\"}").getJSONObject("data").getString("name"));
        // Going back from the face page answers the opener's onFace with -1 and the failure
        // message.
        List<String> printed = host.run("back");
        assertTrue(printed.toString(), printed.contains("js: onFace('{\"code\":-1,\"msg\":\"认证失败\",\"callbackId\":\"f\"}')"));

        // openPage hands its inner params to the new page, which reads them with sceneLoadParams.
        host.run("{\"action\":\"openPage\",\"callback\":\"onPage\",\"callbackId\":\"o\",\"params\":{\"urlString\":\"https://e.test/c\",\"params\":{\"id\":\"9\"}}}");
        assertEquals("9", call("{\"action\":\"sceneLoadParams\"}").getJSONObject("data").getString("id"));
        printed = host.run("{\"action\":\"closePage\",\"params\":{\"paid\":true}}");
        // closePage returns its params as a JSON string in data, escaped once inside the callback
        // JSON and once more inside this Java literal.
        assertTrue(printed.toString(), printed.contains("js: onPage('{\"code\":0,\"msg\":\"获取返回值成功\",\"data\":\"{\\\\\"paid\\\\\":true}\",\"callbackId\":\"o\"}')"));
    }
}
