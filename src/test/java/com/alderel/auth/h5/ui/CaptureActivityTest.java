/*
 * Robolectric tests of the QR scanner that the page's scan action opens. Before each test, Host
 * writes two pictures, one holding a code with known text and one holding none. It then starts the
 * app page and grants permissions. Each scan first sets the picture the camera returns, and
 * results reach the page through its onScan callback with callbackId 7. Album picks go through a
 * crop step before decoding.
 */
package com.alderel.auth.h5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.alderel.auth.h5.R;
import com.alderel.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class CaptureActivityTest {

    /**
     * Four advice addresses, one for each advice row in order, so the row at index i opens u(i+1).
     */
    private static final String URLS = "\"urlList\":[\"https://e.test/u1\",\"https://e.test/u2\",\"https://e.test/u3\",\"https://e.test/u4\"]";
    private Host host;
    private String code;
    private String blank;

    @Before
    public void setUp() throws Exception {
        // Temporary files keep the two pictures apart. The "qr" commands then write the code
        // picture with its text and the blank picture with no code.
        code = File.createTempFile("code", ".png").getPath();
        blank = File.createTempFile("blank", ".png").getPath();
        host = new Host();
        host.run("qr " + code + " scanned text 42");
        host.run("qr " + blank);
        host.run("start app https://e.test/#/");
        host.run("grant");
    }

    /**
     * Setting the camera picture must come before the scan action, because the scanner reads it
     * once it opens.
     */
    private List<String> scan(String picture, String params) throws Exception {
        host.run("set camera.picture=" + picture);
        return host.run("{\"action\":\"scan\",\"callback\":\"onScan\",\"callbackId\":\"7\",\"params\":{" + params + "}}");
    }

    @Test
    public void cameraCodeReachesThePage() throws Exception {
        // The scanner opens with request code 2, and "wait 1500" gives the camera frame time to be
        // decoded.
        assertTrue(scan(code, "").toString().contains("started: .ui.CaptureActivity requestCode=2"));
        List<String> printed = host.run("wait 1500");
        assertTrue(printed.toString(), printed.contains("js: onScan('{\"code\":0,\"msg\":\"获取二维码成功\",\"data\":\"scanned text 42\",\"callbackId\":\"7\"}')"));

        // quotes and backslashes in the text stay inside the callback's string
        host.run("qr " + code + " it's \\\"x\\\"");
        scan(code, "");
        printed = host.run("wait 1500");
        assertTrue(printed.toString(), printed.contains("js: onScan('{\"code\":0,\"msg\":\"获取二维码成功\",\"data\":\"it\\'s \\\\\\\\\\\\\"x\\\\\\\\\\\\\"\",\"callbackId\":\"7\"}')"));
    }

    @Test
    public void pictureWithoutCodeKeepsScanningAndBackCancels() throws Exception {
        scan(blank, "");
        // A picture without a code prints nothing within 500 ms, and the scanner stays open.
        assertTrue(host.run("wait 500").isEmpty());
        assertTrue(host.activity() instanceof CaptureActivity);
        List<String> printed = host.run("back");
        // Back cancels the scan with code 30013 and the user-cancel message, and the back button
        // in the title bar does the same.
        assertTrue(printed.toString(), printed.contains("js: onScan('{\"code\":30013,\"msg\":\"用户取消\",\"callbackId\":\"7\"}')"));
        scan(blank, "");
        assertTrue(host.run("click rl_back").toString().contains("用户取消"));
    }

    @Test
    public void albumPickAndCropDecodeTheCode() throws Exception {
        scan(blank, "");
        host.run("click btn_album");
        // the crop app gets a content address of the app's own file to write its output to
        String crop = host.run("result ok data=file://" + blank).toString();
        assertTrue(crop, crop.contains("com.android.camera.action.CROP") && crop.contains("output=content://com.alderel.auth.h5.alderel.fileProvider/"));
        // A cropped picture without a code shows a toast and leaves the scanner open for another
        // try.
        List<String> printed = host.run("result ok output=" + blank);
        assertTrue(printed.toString(), printed.contains("toast: 未识别到二维码"));
        assertTrue(host.activity() instanceof CaptureActivity);
        host.run("click btn_album");
        host.run("result ok data=file://" + code);
        printed = host.run("result ok output=" + code);
        assertTrue(printed.toString(), printed.toString().contains("\"data\":\"scanned text 42\""));
    }

    @Test
    public void adviceRowsOpenTheirPagesAndHideWithoutUrl1() throws Exception {
        scan(blank, "");
        // Without urlList the advice rows are hidden.
        assertEquals(View.GONE, host.activity().findViewById(R.id.ll_bottom_advice).getVisibility());
        host.run("back");
        scan(blank, URLS);
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.ll_bottom_advice).getVisibility());
        String[] rows = {"ll_advice_login", "ll_advice_decrypt", "ll_advice_sign", "ll_advice_seal"};
        // Each row opens its address in the app web page, and back returns to the scanner for the
        // next row.
        for (int i = 0; i < rows.length; i++) {
            List<String> printed = host.run("click " + rows[i]);
            assertTrue(printed.toString(), printed.contains("started: .ui.AppWebActivity {url=https://e.test/u" + (i + 1) + "}"));
            host.run("back");
        }
    }

    @Test
    public void refusedCameraKeepsTheScannerClosed() throws Exception {
        // With the camera denied and the rationale shown, the scan only toasts and never starts
        // the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        List<String> printed = scan(code, "");
        assertTrue(printed.toString(), printed.contains("toast: 请先开启相机权限"));
        assertTrue(printed.toString(), !printed.toString().contains("CaptureActivity"));
    }
}
