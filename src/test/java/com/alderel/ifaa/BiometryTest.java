/*
 * Tests the biometric bridge actions through a Host that drives a page: each test sets which
 * biometry types are supported and enrolled, then sends JSON action messages and reads the JSON
 * answer. setUp runs the server command, opens the app page on a test URL and issues grant before
 * any action. The server's address is passed as the url param of every page call. Registration
 * state carries across calls within a test, so the order of register, start and unregister calls
 * in each test matters.
 */
package com.alderel.ifaa;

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
public class BiometryTest {

    private Host host;
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The first line printed by the server command has the form "server: <address>"; stripping
        // that prefix leaves the address that page() sends as the url param.
        url = host.run("server").get(0).substring("server: ".length());
        host.run("start app https://e.test/#/");
        host.run("grant");
    }

    /**
     * Sends one action with callback cb, callbackId 1 and the given biometryType and phone, then
     * parses the callback JSON out of everything printed.
     */
    private JSONObject page(String action, String type, String user) throws Exception {
        List<String> printed = host.run("{\"action\":\"" + action + "\",\"callback\":\"cb\",\"callbackId\":\"1\",\"params\":{\"biometryType\":\"" + type
                + "\",\"phone\":\"" + user + "\",\"appId\":\"app\",\"url\":\"" + url + "\"}}");
        // The answer comes after the action returns, so lines printed during the wait are appended
        // before the callback is read.
        printed.addAll(host.run("wait 600"));
        return Host.callback(printed);
    }

    /**
     * Both lists are comma separated; a lone comma gives no types. checkBiometryAuth answers
     * synchronously through nativeMethod, and only its data object is returned.
     */
    private JSONObject check(String supported, String enrolled) throws Exception {
        host.run("set ifaa.supported=" + supported + " ifaa.enrolled=" + enrolled);
        return new JSONObject(host.nativeMethod("{\"action\":\"checkBiometryAuth\"}")).getJSONObject("data");
    }

    @Test
    public void checkReportsEachTypeNoneEnrolledOrNotEnrolled() throws Exception {
        // touchID and faceID read 0 when unsupported, 1 when supported and enrolled, and 2 when
        // supported but not enrolled; for example, fingerprint supported with both enrolled gives
        // 1/0, because face is not supported.
        assertEquals("0/0/不支持指纹和人脸", states(check(",", ",")));
        assertEquals("1/1/支持指纹和人脸", states(check("fingerprint,face", "fingerprint,face")));
        assertEquals("2/2/没有录入指纹和人脸", states(check("fingerprint,face", ",")));
        assertEquals("1/0/支持指纹", states(check("fingerprint", "fingerprint,face")));
        assertEquals("0/2/没有录入人脸", states(check("face", ",")));
    }

    /**
     * Joins touchID, faceID and msg with slashes so one assertion checks all three.
     */
    private static String states(JSONObject data) throws Exception {
        return data.getString("touchID") + "/" + data.getString("faceID") + "/" + data.getString("msg");
    }

    @Test
    public void registerAuthenticateUnregisterRoundTrip() throws Exception {
        // Both types are supported but only face is enrolled, so type 2 registration fails with
        // the fingerprint-not-enrolled message while type 3 registers.
        check("fingerprint,face", "face");
        assertEquals("没有录入指纹", page("registerBiometryAuth", "2", "u1").getString("msg"));
        assertEquals("用户未注册", page("startBiometryAuth", "3", "u1").getString("msg"));
        assertEquals(0, page("registerBiometryAuth", "3", "u1").getInt("code"));
        JSONObject auth = page("startBiometryAuth", "3", "u1");
        assertEquals(0, auth.getInt("code"));
        // A passed authentication gives a 36-character token and a non-empty ifaaAuthInfo.
        String token = auth.getJSONObject("data").getString("token");
        assertEquals(36, token.length());
        assertTrue(auth.getJSONObject("data").getString("ifaaAuthInfo").length() > 0);
        // Registration is kept per phone value, so a different phone is still unregistered.
        assertEquals("用户未注册", page("startBiometryAuth", "3", "someoneElse").getString("msg"));
        assertEquals(0, page("unregisterBiometryAuth", "3", "u1").getInt("code"));
        assertEquals("用户未注册", page("startBiometryAuth", "3", "u1").getString("msg"));
        // a device without face recognition: registration and authentication report the failed init
        check("fingerprint", "fingerprint");
        assertEquals("-1/本机不支持该生物识别", failure(page("registerBiometryAuth", "3", "u1")));
        assertEquals("-1/本机不支持该生物识别", failure(page("startBiometryAuth", "3", "u1")));
        // Without a url param the refusal comes back synchronously from nativeMethod instead of
        // through the callback.
        assertEquals("url为空", new JSONObject(host.nativeMethod(
                "{\"action\":\"startBiometryAuth\",\"callback\":\"cb\",\"params\":{\"biometryType\":\"3\",\"phone\":\"u\",\"appId\":\"a\"}}")).getString("msg"));
    }

    /**
     * Joins code and msg so one assertion checks both.
     */
    private static String failure(JSONObject answer) throws Exception {
        return answer.getInt("code") + "/" + answer.getString("msg");
    }

    @Test
    public void certTokenOnlyAfterAPassedCheck() throws Exception {
        check("fingerprint", "fingerprint");
        JSONObject failed = page("startBiometryAuth", "0", "nobody");
        // A failed authentication leaves the token empty, and getCertToken refuses until an
        // authentication has passed; afterwards it returns the same token.
        assertEquals("", failed.getJSONObject("data").getString("token"));
        assertEquals("请先进行生物识别认证", new JSONObject(host.nativeMethod("{\"action\":\"getCertToken\"}")).getString("msg"));
        assertEquals(0, page("registerBiometryAuth", "0", "u3").getInt("code"));
        String token = page("startBiometryAuth", "0", "u3").getJSONObject("data").getString("token");
        assertEquals(token, new JSONObject(host.nativeMethod("{\"action\":\"getCertToken\"}")).getJSONObject("data").getString("token"));
    }

    @Test
    public void biometricTokenPassesForThePinOnceThenTheLicenceCheckRefuses() throws Exception {
        check("fingerprint", "fingerprint");
        // Stores container c1 under pin 123456, runs the ca command for an SM2 user and saves its
        // certificates into c1 through ${...} placeholders that host.run resolves.
        com.alderel.util.CertificateRoundTest.storeContainer(host.activity(), "c1", "123456");
        host.run("ca SM2 u");
        host.run("{\"action\":\"saveCert\",\"params\":{\"containerId\":\"c1\",\"signCert\":\"${signCert}\",\"encryptCert\":\"${encryptCert}\",\"encryptKey\":\"${encryptKey}\",\"userInfo\":\"{\\\"signAlg\\\":\\\"2\\\"}\"}}");
        assertEquals(0, page("registerBiometryAuth", "2", "u2").getInt("code"));
        // Each entry is the start of a sign or decodeEnveloper message, completed below with the
        // container and the ${token} from the latest authentication.
        for (String action : new String[]{"\"sign\",\"params\":{\"content\":\"c\",\"algorithmType\":\"2\",", "\"decodeEnveloper\",\"params\":{\"cipher\":\"MA==\","}) {
            assertEquals(0, page("startBiometryAuth", "2", "u2").getInt("code"));
            String call = "{\"action\":" + action + "\"containerId\":\"c1\",\"token\":\"${token}\"}}";
            // The first use of a token reaches the licence check and is refused there; the second
            // is rejected as an invalid token, so a token gets past the pin step once.
            assertTrue(host.run(call).get(0).contains("no licence granted"));
            assertTrue(host.run(call).get(0).contains("免密token无效"));
        }
    }
}
