/*
 * Robolectric tests drive the app web page through Host's text commands and check both the lines
 * Host prints and the JSON answers of the page's native bridge. A typical test first calls
 * start(), which opens an entry and grants the permission prompt if one appears. It then sends
 * bridge actions as JSON text and asserts on the code, msg and data fields of each answer. Some
 * tests also invoke the web view and chrome client callbacks directly through Robolectric shadows,
 * to act as the WebView would. Several tests replace host partway through so that a second page
 * starts from a fresh state.
 */
package com.alderel.auth.h5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alderel.auth.h5.R;
import com.alderel.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The RecordingWebView shadow replaces every WebView here, so loaded URLs and client objects can
 * be read back through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class AppWebActivityTest {

    /**
     * A new Host is made before each test, so saved data, started pages and granted permissions do
     * not carry over between tests.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * Builds a command such as "start app <url>", and grants permissions only when the printed
     * lines show a prompt. The returned list holds the lines of the start command alone, not those
     * of the grant. For example, start("app") returns the started line followed by the camera
     * prompt.
     */
    private List<String> start(String entry) throws Exception {
        List<String> printed = host.run("start " + entry + " https://example.test/index.html#/");
        if (printed.toString().contains("permissions asked")) {
            host.run("grant");
        }
        return printed;
    }

    /**
     * Sends the JSON to the bridge synchronously and parses its answer. An answer that is not JSON
     * fails the test with a JSONException.
     */
    private JSONObject call(String json) throws Exception {
        return new JSONObject(host.nativeMethod(json));
    }

    @Test
    public void startAppActivityLoadsTheUrlAndAsksForPermissions() throws Exception {
        List<String> printed = start("app");
        // The first printed line is the activity start and the second is the permission prompt. On
        // the default SDK level the prompt lists only the camera.
        assertTrue(printed.toString(), printed.get(0).startsWith("started: .ui.AppWebActivity"));
        assertEquals("permissions asked: android.permission.CAMERA", printed.get(1));
        WebView webView = host.activity().findViewById(R.id.webView);
        assertEquals("https://example.test/index.html#/", shadowOf(webView).getLastLoadedUrl());
        assertFalse(host.activity().isFinishing());

        // Setting the static SDK_INT to 32 makes the code take its pre-33 branch. The value stays
        // changed for the rest of this test.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 32);
        // A fresh Host is needed because permissions are asked when a page starts, so only a new
        // start shows the changed prompt.
        host = new Host();
        // below Android 13 the storage permissions are asked too; the camera was granted above
        assertEquals("permissions asked: android.permission.READ_EXTERNAL_STORAGE,android.permission.WRITE_EXTERNAL_STORAGE", start("app").get(1));
    }

    @Test
    public void failedMainFrameShowsTheReloadViewOnlyWithReload() throws Exception {
        // The "appReload" entry is the one that shows the reload view after a failed main frame.
        // The plain "app" entry, checked below, keeps it hidden.
        start("appReload");
        View reload = host.activity().findViewById(R.id.ll_reload);
        host.run("pageError");
        assertEquals(View.VISIBLE, reload.getVisibility());
        // Clicking the reload text hides the view again, presumably while the page reloads.
        host.run("click txt_reload");
        assertEquals(View.GONE, reload.getVisibility());

        host = new Host();
        start("app");
        host.run("pageError");
        assertEquals(View.GONE, host.activity().findViewById(R.id.ll_reload).getVisibility());
    }

    @Test
    public void refusedPermissionToastsAndCloses() throws Exception {
        // This calls host.run directly instead of start(), so the prompt stays open and can be
        // denied.
        host.run("start app https://example.test/");
        List<String> printed = host.run("deny");
        assertTrue(printed.toString(), printed.contains("toast: 当前应用缺少必要权限,请重启后再试!"));
        // A result of 0 is Activity.RESULT_CANCELED, so a refused permission closes the page as
        // cancelled.
        assertTrue(printed.toString(), printed.contains("finished: AppWebActivity result=0"));
    }

    @Test
    public void savedDataReadsBackPerDomain() throws Exception {
        start("app");
        // Data is kept per domain. Setting a domain switches to that domain's store, and a
        // configuration without a domain switches back to the plain store. Saving "k" twice keeps
        // only the last value, so it reads "plain data 2" while "shop data" stays untouched in the
        // shop store.
        call("{\"action\":\"setEnvConfiguration\",\"params\":{\"release\":\"0\",\"domain\":\"shop\"}}");
        call("{\"action\":\"saveData\",\"params\":{\"key\":\"k\",\"value\":\"shop data\"}}");
        call("{\"action\":\"setEnvConfiguration\",\"params\":{\"release\":\"0\"}}");
        call("{\"action\":\"saveData\",\"params\":{\"key\":\"k\",\"value\":\"plain data\"}}");
        call("{\"action\":\"saveData\",\"params\":{\"key\":\"k\",\"value\":\"plain data 2\"}}");
        call("{\"action\":\"saveData\",\"params\":{\"key\":\"k2\",\"value\":\"other data\"}}");
        assertEquals("plain data 2", call("{\"action\":\"readData\",\"params\":{\"key\":\"k\"}}").getString("data"));
        assertEquals("other data", call("{\"action\":\"readData\",\"params\":{\"key\":\"k2\"}}").getString("data"));
        call("{\"action\":\"setEnvConfiguration\",\"params\":{\"release\":\"0\",\"domain\":\"shop\"}}");
        assertEquals("shop data", call("{\"action\":\"readData\",\"params\":{\"key\":\"k\"}}").getString("data"));
        // A save without a value and a read without a key are refused with a message instead of
        // touching the store.
        assertEquals("value为空", call("{\"action\":\"saveData\",\"params\":{\"key\":\"k\"}}").getString("msg"));
        assertEquals("key为空", call("{\"action\":\"readData\",\"params\":{}}").getString("msg"));
    }

    @Test
    public void aesCryptRoundTripsInBothModes() throws Exception {
        start("app");
        // Both modes must round-trip. Operation 0 encrypts and operation 1 decrypts, and the
        // ciphertext must differ from the text. The text mixes Chinese and ASCII characters so
        // that multi-byte input is covered.
        for (String mode : new String[]{"0", "1"}) {
            String cipher = call("{\"action\":\"AESCrypt\",\"params\":{\"message\":\"秘密 text\",\"operation\":\"0\",\"mode\":\"" + mode + "\"}}")
                    .getJSONObject("data").getString("message");
            assertNotEquals("秘密 text", cipher);
            // The ciphertext is pasted into the JSON unescaped, so this only works while it holds
            // no quote or backslash.
            JSONObject plain = call("{\"action\":\"AESCrypt\",\"params\":{\"message\":\"" + cipher + "\",\"operation\":\"1\",\"mode\":\"" + mode + "\"}}");
            assertEquals("秘密 text", plain.getJSONObject("data").getString("message"));
        }
        // Decrypting without a message is refused with the empty-original message.
        assertEquals("原文为空", call("{\"action\":\"AESCrypt\",\"params\":{\"operation\":\"1\"}}").getString("msg"));
    }

    @Test
    public void hashTokenVersionAndDeviceInfo() throws Exception {
        start("app");
        // The expected 64-hex-character digest of "hello".
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824",
                call("{\"action\":\"hash\",\"params\":{\"raw\":\"hello\"}}").getJSONObject("data").getString("digest"));
        // the pin-free token comes from a passed biometric check only
        assertEquals("请先进行生物识别认证", call("{\"action\":\"getCertToken\"}").getString("msg"));
        // The device id must be the same on two successive calls.
        String deviceId = call("{\"action\":\"deviceInfo\"}").getJSONObject("data").getString("deviceId");
        assertEquals(deviceId, call("{\"action\":\"deviceInfo\"}").getJSONObject("data").getString("deviceId"));
        assertEquals(0, call("{\"action\":\"version\"}").getInt("code"));
    }

    @Test
    public void badMessagesGetTheFailureJson() throws Exception {
        start("app");
        // An unknown action and a message without an action both get the invalid-request message.
        // Text that is not JSON gets code -1.
        assertEquals("无效请求", call("{\"action\":\"noSuchAction\"}").getString("msg"));
        assertEquals("无效请求", call("{\"params\":{}}").getString("msg"));
        assertEquals(-1, call("{not json").getInt("code"));
    }

    @Test
    public void authCompletionAndFailureReachTheHost() throws Exception {
        start("app");
        // A JSON line sent through host.run goes through the page's bridge, and the printed lines
        // show what reached the host app. The completion reports its state and code, then closes
        // the page with result 0.
        List<String> printed = host.run("{\"action\":\"authCompletion\",\"params\":{\"code\":\"0\",\"state\":\"s1\"}}");
        assertTrue(printed.toString(), printed.contains("authResult: state=s1 code=0"));
        assertTrue(printed.toString(), printed.contains("finished: AppWebActivity result=0"));

        // The page closed above, so it is started again before the failure case.
        start("app");
        assertEquals("状态码为空", call("{\"action\":\"authCompletion\",\"params\":{}}").getString("msg"));
        printed = host.run("{\"action\":\"authFailure\",\"params\":{\"code\":\"7\",\"msg\":\"no\",\"domain\":\"d\"}}");
        assertTrue(printed.toString(), printed.contains("authFail: code=7 msg=no domain=d"));
    }

    @Test
    public void callPhoneAndOpenUrlStartTheirApps() throws Exception {
        start("app");
        // With a callback name and callbackId, the answer is delivered by calling that page
        // function with the JSON as a quoted string that echoes the callbackId.
        List<String> printed = host.run("{\"action\":\"callPhone\",\"callback\":\"cb\",\"callbackId\":\"9\",\"params\":{\"phone\":\"10086\"}}");
        assertTrue(printed.toString(), printed.contains("started: android.intent.action.DIAL data=tel:10086"));
        assertTrue(printed.toString(), printed.contains("js: cb('{\"code\":0,\"msg\":\"成功\",\"callbackId\":\"9\"}')"));
        printed = host.run("{\"action\":\"openURL\",\"params\":{\"url\":\"https://example.test/x\"}}");
        assertTrue(printed.toString(), printed.contains("started: android.intent.action.VIEW data=https://example.test/x"));
    }

    @Test
    public void bridgeAndPermissionRequestsServeOnlyTheStartOrigin() throws Exception {
        // For both entries, a page on the same origin keeps bridge access. After the web view
        // moves to another origin, even reading certificates is refused.
        for (String entry : new String[]{"app", "auth"}) {
            start(entry);
            WebView webView = host.activity().findViewById(R.id.webView);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, "https://example.test/next.html", null);
            assertEquals(0, call("{\"action\":\"version\"}").getInt("code"));
            // shouldOverrideUrlLoading runs before onPageStarted, in the order a WebView reports a
            // navigation.
            client.shouldOverrideUrlLoading(webView, "https://other.test/");
            client.onPageStarted(webView, "https://other.test/", null);
            assertEquals("页面无权调用", call("{\"action\":\"readAllCerts\"}").getString("msg"));
        }
        start("app");
        WebChromeClient chrome = shadowOf((WebView) host.activity().findViewById(R.id.webView)).getWebChromeClient();
        // Web permission requests from the start origin are granted and those from any other
        // origin are denied. The origin is the assertion message, so a failure names it.
        for (String origin : new String[]{"https://example.test/", "https://other.test/"}) {
            List<String> answered = new java.util.ArrayList<>();
            chrome.onPermissionRequest(new PermissionRequest() {
                public android.net.Uri getOrigin() { return android.net.Uri.parse(origin); }
                public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answered.add("grant"); }
                public void deny() { answered.add("deny"); }
            });
            assertEquals(origin, origin.contains("other") ? "[deny]" : "[grant]", answered.toString());
        }
    }

    @Test
    public void backOnTheFirstPageClosesIt() throws Exception {
        start("app");
        // Back on the first page closes it as cancelled.
        assertTrue(host.run("back").contains("finished: AppWebActivity result=0"));
        for (String entry : new String[]{"app", "auth"}) {
            // before any page has committed, the web view has no address
            start(entry);
            // Clearing originalUrl on the shadow leaves the web view with no address, and back
            // must still close the page for both entries.
            org.robolectric.util.ReflectionHelpers.setField(shadowOf((WebView) host.activity().findViewById(R.id.webView)), "originalUrl", null);
            assertTrue(host.run("back").toString().contains("finished: "));
        }
        start("app");
        assertFalse(host.activity().isFinishing());
        // closePage with params closes the page with result -1, which is Activity.RESULT_OK.
        assertTrue(host.run("{\"action\":\"closePage\",\"params\":{\"a\":1}}").toString().contains("finished: AppWebActivity result=-1"));
    }

    @Test
    public void fileInputHandsTheCameraFileOrThePickedPictureToThePage() throws Exception {
        start("app");
        // This temporary file acts as the camera or picked picture in the results below.
        java.io.File picture = java.io.File.createTempFile("picked", ".png");
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // The file input opens a chooser whose camera output is a content address from the app's
        // file provider.
        List<String> printed = host.run("fileInput");
        assertTrue(printed.toString(), printed.get(0).contains("android.intent.action.CHOOSER")
                && printed.get(0).contains("output=content://com.alderel.auth.h5.alderel.fileProvider/external/"));
        printed = host.run("result ok output=" + picture);
        // After a camera result, the page gets a file address whose name is a number followed by
        // .png, not the temporary file's own name.
        assertTrue(printed.toString(), printed.get(1).matches("files: \\[file:///.*/\\d+\\.png\\]"));
        host.run("fileInput");
        // A picked picture's address is passed to the page unchanged, and a cancelled chooser
        // hands the page no files.
        assertTrue(host.run("result ok data=file://" + picture).contains("files: [file://" + picture + "]"));
        host.run("fileInput");
        assertTrue(host.run("result cancel").contains("files: none"));

        // without the camera the input is answered with nothing, and the next one still opens
        shadowOf(host.activity().getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        assertTrue(host.run("fileInput").contains("files: none"));
        shadowOf(host.activity().getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        assertTrue(host.run("fileInput").get(0).contains("android.intent.action.CHOOSER"));

        // an alert is answered, so the page's script goes on
        boolean[] confirmed = {false};
        // The JsResult's confirm callback sets the flag, which shows that the alert was confirmed
        // instead of left pending.
        shadowOf((WebView) host.activity().findViewById(R.id.webView)).getWebChromeClient()
                .onJsAlert(null, "https://example.test/", "hi", new JsResult(result -> confirmed[0] = true));
        assertTrue(confirmed[0]);
    }

    @Test
    public void downloadLinkGoesToTheBrowserAndCookiesComeFromTheMap() throws Exception {
        // The map parameter lists name:value pairs separated by ';'. They become cookies for the
        // started page's URL, and each entry gets its own map.
        host.run("start app https://example.test/index.html#/ map=session:abc;lang:zh");
        String cookies = host.run("cookies https://example.test/index.html").get(0);
        assertTrue(cookies, cookies.contains("session=abc") && cookies.contains("lang=zh"));
        // A download link is handed to another app through a VIEW intent.
        assertTrue(host.run("download https://example.test/a.pdf").contains("started: android.intent.action.VIEW data=https://example.test/a.pdf"));
        host.run("start auth https://auth.test/index.html#/ map=session:def;lang:en");
        cookies = host.run("cookies https://auth.test/index.html").get(0);
        assertTrue(cookies, cookies.contains("session=def") && cookies.contains("lang=en"));
    }

    @Test
    public void saveFilePutsThePictureInTheAlbum() throws Exception {
        start("app");
        // A short encoded picture. Saving it answers through callback cb with the saved message
        // and callbackId 3.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
        List<String> printed = host.run("{\"action\":\"saveFile\",\"callback\":\"cb\",\"callbackId\":\"3\",\"params\":{\"raw\":\"" + png + "\"}}");
        assertTrue(printed.toString(), printed.contains("js: cb('{\"code\":0,\"msg\":\"保存成功\",\"callbackId\":\"3\"}')"));
        // saveFile without raw content is refused.
        assertEquals("原文为空", call("{\"action\":\"saveFile\",\"callback\":\"cb\",\"params\":{}}").getString("msg"));
    }
}
