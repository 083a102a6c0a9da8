/*
 * Robolectric tests of the face check that a page starts with the livingDetection bridge action,
 * and of the recorded video's upload. Before each test, Host starts a local server and prints its
 * URL. check() sends the action with a token, app id, app name and that URL, waits, and returns
 * the page's callback JSON. stored() polls the server's record until the expected number of name
 * notices arrives. The tests cover a passed check and its upload, the release bucket, the auth
 * page, parameter checks, a failed check, and uploads without a service signature.
 */
package com.alderel.caauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alderel.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The face check from a page and its video upload through the OSS SDK to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, Host.NumericAddresses.class})
public class FaceCheckTest {

    private Host host;
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The "server" command prints the URL of the started server after a "server: " prefix.
        url = host.run("server").get(0).substring("server: ".length());
    }

    private JSONObject call(String json) throws Exception {
        return new JSONObject(host.nativeMethod(json));
    }

    // Wraps the given params in a livingDetection message whose answer goes to callback cb with id
    // 1.
    private String detection(String params) throws Exception {
        return "{\"action\":\"livingDetection\",\"callback\":\"cb\",\"callbackId\":\"1\",\"params\":{" + params + "}}";
    }

    /** Runs the face check and returns the page's callback. */
    private JSONObject check(String token) throws Exception {
        return check(token, url);
    }

    private JSONObject check(String token, String serviceUrl) throws Exception {
        // The check's lines and those printed during the 1.5 s wait are joined, so the callback is
        // found wherever it appears.
        List<String> printed = host.run(detection("\"token\":\"" + token + "\",\"appId\":\"a1\",\"appName\":\"Demo\",\"url\":\"" + serviceUrl + "\""));
        printed.addAll(host.run("wait 1500"));
        return Host.callback(printed);
    }

    /** What the stand-in keeps, once the service has been told the object's name or after 5 s. */
    private List<String> stored(int fileNames) throws Exception {
        List<String> stored = new ArrayList<>();
        // Polls every 100 ms, up to 50 times, until enough "fileName: " lines are stored. For
        // stored(1) it returns as soon as one name notice arrives.
        for (int i = 0; i < 50 && stored.stream().filter(line -> line.startsWith("fileName: ")).count() < fileNames; i++) {
            host.run("wait 100");
            stored = host.run("stored");
        }
        return stored;
    }

    private static String sha256(String line) {
        // Keeps the text from "sha256=" to the end of the line, so both lines must end with their
        // digest.
        return line.substring(line.indexOf("sha256="));
    }

    @Test
    public void faceCheckUploadsTheRecordedVideoAndTellsTheServiceItsName() throws Exception {
        host.run("start app https://e.test/#/");
        JSONObject answer = check("face-1");
        assertEquals(0, answer.getInt("code"));
        JSONObject verifyMsg = new JSONObject(answer.getString("data"));
        assertEquals("face-1", verifyMsg.getString("token"));

        List<String> stored = stored(1);
        String video = host.run("video").get(0);
        // The object is stored under the test bucket. Its digest matches both the recorded video
        // and the videoDigest in the callback's data.
        assertTrue(stored.toString(), stored.get(0).startsWith("object: test1-auth-image/"));
        assertEquals(sha256(video), sha256(stored.get(0)));
        assertEquals("sha256=" + verifyMsg.getString("videoDigest"), sha256(video));
        // The name notice is the second stored line. It carries the object key plus the check's
        // data, token, app id and app name.
        JSONObject told = new JSONObject(stored.get(1).substring("fileName: ".length()));
        assertTrue(stored.get(0).contains("/" + told.getString("objectKey") + " "));
        assertEquals(answer.getString("data") + "/face-1/a1/Demo", told.getString("verifyMsg") + "/" + told.getString("esToken")
                + "/" + told.getString("appId") + "/" + told.getString("appName"));
    }

    @Test
    public void releaseEnvironmentUploadsToTheProductionBucket() throws Exception {
        host.run("start app https://e.test/#/");
        // Release "1" switches the upload to the production bucket.
        call("{\"action\":\"setEnvConfiguration\",\"params\":{\"release\":\"1\"}}");
        assertEquals(0, check("face-2").getInt("code"));
        assertTrue(stored(1).get(0).startsWith("object: prod-auth-image/"));
    }

    @Test
    public void authPageRunsTheFaceCheckToo() throws Exception {
        host.run("start auth https://e.test/a");
        // The auth page accepts the init and the check as well. The two stored lines are the
        // object and its name notice.
        assertEquals(0, call("{\"action\":\"livingDetectionInit\",\"params\":{\"mode\":1}}").getInt("code"));
        assertEquals(0, check("face-3").getInt("code"));
        assertEquals(2, stored(1).size());
    }

    @Test
    public void initNeedsTheModeAndDetectionEachParam() throws Exception {
        host.run("start app https://e.test/#/");
        // initMsg is a JSON string nested inside data, so it is parsed a second time.
        JSONObject init = new JSONObject(call("{\"action\":\"livingDetectionInit\",\"params\":{\"mode\":2}}").getJSONObject("data").getString("initMsg"));
        assertEquals("2/SH_CA/CN", init.getInt("livingType") + "/" + init.getString("keyType") + "/" + init.getString("titleLanguage"));
        assertEquals("活体识别类型为空", call("{\"action\":\"livingDetectionInit\",\"params\":{}}").getString("msg"));
        assertEquals("参数为空", call("{\"action\":\"livingDetectionInit\"}").getString("msg"));
        assertEquals("token为空", call(detection("\"appId\":\"a\",\"appName\":\"n\",\"url\":\"u\"")).getString("msg"));
        assertEquals("appId为空", call(detection("\"token\":\"t\",\"appName\":\"n\",\"url\":\"u\"")).getString("msg"));
        assertEquals("appName为空", call(detection("\"token\":\"t\",\"appId\":\"a\",\"url\":\"u\"")).getString("msg"));
        // A missing url gives the bare message "url".
        assertEquals("url", call(detection("\"token\":\"t\",\"appId\":\"a\",\"appName\":\"n\"")).getString("msg"));
        // The upload action answers success even without params.
        assertEquals("上传视频成功", call("{\"action\":\"uploadLivingDetectionVideo\"}").getString("msg"));
    }

    @Test
    public void failedCheckUploadsNothing() throws Exception {
        host.run("start app https://e.test/#/");
        // An empty token fails the check, and after a wait nothing has been stored.
        JSONObject answer = check("");
        assertEquals("-1/检测失败，请重试", answer.getInt("code") + "/" + answer.getString("msg"));
        host.run("wait 500");
        assertEquals("[]", host.run("stored").toString());
    }

    @Test
    public void uploadWithoutTheServiceSignatureIsRefusedNotNamedAndReported() throws Exception {
        host.run("start app https://e.test/#/");
        // serviceSign returns an "OSS " signature only when given a token and a reachable service.
        // It returns an empty string for an empty token or port 1, where nothing listens. Naming
        // an object that was never stored also returns an empty string.
        assertTrue(CaAuthSdk.serviceSign(url, "PUT\n\n\n", "t").startsWith("OSS "));
        assertEquals("", CaAuthSdk.serviceSign(url, "PUT\n\n\n", ""));
        assertEquals("", CaAuthSdk.serviceSign("http://127.0.0.1:1", "PUT\n\n\n", "t"));
        assertEquals("", CaAuthSdk.sendFileName(url, "t", "never-stored.mp4", "{}", "a", "n"));

        java.io.File video = new java.io.File(host.activity().getFilesDir(), "v.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[]{1, 2, 3});
        AliYunUtil.getInstance().initOSS(host.activity(), url, "");
        // The upload callback may arrive on another thread, so a copy-on-write list collects it.
        // An empty token stores nothing and reports code -1.
        List<ResultBean> ended = new java.util.concurrent.CopyOnWriteArrayList<>();
        AliYunUtil.getInstance().uploadFile(url, video.getPath(), "", "{}", "a", "n", false, ended::add);
        host.run("wait 1500");
        assertEquals("[]", host.run("stored").toString());
        assertEquals(-1, ended.get(0).getCode());

        // A passed check whose video can't be uploaded is no success for the page.
        JSONObject answer = check("face-4", "http://127.0.0.1:1");
        assertEquals(-1, answer.getInt("code"));
        assertTrue(answer.getString("msg"), answer.getString("msg").startsWith("上传失败"));
    }
}
