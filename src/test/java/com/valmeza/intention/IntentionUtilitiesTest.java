/*
 * Tests library calls of the face SDK under Robolectric, with the Host WebView and address
 * shadows. The tests cover tip texts looked up by code, the JSON of the init config with the
 * manager's static token, a log upload through Host's server commands, error-code parsing and
 * result JSON, the hash, buffer and file helpers, and the bitmap helpers. Several tests set static
 * fields of EsLivingDetectionManager directly before calling the code under test.
 */
package com.valmeza.intention;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.alderel.example.Host;
import com.alderel.ifaa.IfaaUtil;
import com.valmeza.intention.bean.IntentionResult;
import com.valmeza.intention.constants.EsLivingDetectErrorCode;
import com.valmeza.intention.util.ByteBufferExpandUtils;
import com.valmeza.intention.util.CommUtil;
import com.valmeza.intention.util.HashUtils;
import com.valmeza.intention.util.ImageUtil;
import com.valmeza.intention.util.MyLog;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsCryptKeyType;
import com.valmeza.livingdetection.bean.EsLDTInitConfig;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.bean.EsTitleLanguage;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/** The face SDK's library calls: tip texts, init config, log upload and the intention utilities. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, Host.NumericAddresses.class})
public class IntentionUtilitiesTest {

    @Test
    public void tipTextsFollowTheCodeInTheManagersLocale() throws Exception {
        // Living detection is initialised with a real Robolectric activity before the locale is
        // changed.
        IfaaUtil.getInstance().initLivingDetection(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get(), 1);
        // Even with the locale set to English, codes "10" and "16" are asserted to give the
        // Chinese texts.
        EsLivingDetectionManager.currentLocale = Locale.ENGLISH;
        assertEquals("请眨眨眼", EsLivingTitle.getTitleWithTitleEnum("10"));
        assertEquals("检测失败，请重试", EsLivingTitle.getTitleWithTitleEnum("16"));
        // transEnum maps "15" to ENV_LIGHT, and "14" falls to NONE.
        assertEquals(EsLivingTitle.LivingTitleEnum.ENV_LIGHT, EsLivingTitle.transEnum("15"));
        assertEquals(EsLivingTitle.LivingTitleEnum.NONE, EsLivingTitle.transEnum("14"));
    }

    @Test
    public void initConfigCarriesItsSettingsAndTheManagersToken() throws Exception {
        // The token is set on the manager, not on the config, yet it appears in the config's JSON.
        EsLivingDetectionManager._token = "t1";
        EsLDTInitConfig config = new EsLDTInitConfig();
        config.permissionToastTitle = "kept";
        // updateValues copies language, key type and living type (3) from the second config.
        // permissionToastTitle, set only on the target, survives the update.
        config.updateValues(new EsLDTInitConfig(EsTitleLanguage.EN, EsCryptKeyType.SH_CA, 3));
        JSONObject json = new JSONObject(config.toJsonStr());
        assertEquals("t1/EN/SH_CA/3", json.getString("token") + "/" + json.getString("titleLanguage") + "/"
                + json.getString("keyType") + "/" + json.getInt("livingType"));
        assertEquals("kept", config.permissionToastTitle);
        // No "navigate" key is written to the JSON.
        assertFalse(json.has("navigate"));
    }

    @Test
    public void logUploadSendsTheLogTextUnderItsId() throws Exception {
        Host host = new Host();
        host.run("server");
        List<String> printed = host.run("log");
        // The "log" command prints the logId line first; its id is then looked up with "stored".
        String logId = printed.get(0).substring("logId: ".length());
        // The uploaded log text is "null", matching MyLog.getFileString() at this point.
        assertEquals("log: " + logId + " null", host.run("stored").get(0));
        assertEquals("null", MyLog.getFileString());
        MyLog.clearLog();
        MyLog.error("boom");
        // MyLog.error writes to the Android log under the tag "eFLDT-Will". The message is
        // prefixed with a bracketed timestamp whose time parts are separated by dashes and which
        // ends in three millisecond digits, then "---> ".
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("eFLDT-Will").get(0);
        assertTrue(item.msg, item.msg.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d-\\d{3}]---> boom"));
    }

    @Test
    public void errorCodesAndResultsReadAndWrite() {
        // A lowercase name still maps to its constant, and an unknown name gives ELD_EXCEPTION.
        assertEquals(EsLivingDetectErrorCode.ELD_CANCEL, EsLivingDetectErrorCode.getInstanceFromString("eld_cancel"));
        assertEquals(EsLivingDetectErrorCode.ELD_EXCEPTION, EsLivingDetectErrorCode.getInstanceFromString("other"));
        com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(
                new IntentionResult(EsLivingDetectErrorCode.ELD_SUCCESS, "ok").toJSONString());
        // A result made without data serialises data as an empty string, so the joined text ends
        // with "/".
        assertEquals("ELD_SUCCESS/ok/", json.getString("code") + "/" + json.getString("msg") + "/" + json.getString("data"));
    }

    @Test
    public void hashesBuffersAndFiles() throws Exception {
        // This is the standard MD5 test vector for "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Hex.toHexString(HashUtils.digest(HashUtils.HashAlgorithm.MD5.getAlgorithm(), "abc".getBytes())));
        // Byte i holds i modulo 256 through the cast, so order errors show up in the comparison.
        byte[] data = new byte[1500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        ByteBufferExpandUtils buffer = new ByteBufferExpandUtils();
        // The 1500 bytes go in as two puts of 1000 and 500, and getContentBytes must return them
        // whole and in order.
        buffer.putDataWithAutoExpand(java.util.Arrays.copyOf(data, 1000));
        buffer.putDataWithAutoExpand(java.util.Arrays.copyOfRange(data, 1000, 1500));
        assertArrayEquals(data, buffer.getContentBytes());

        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        File video = new File(CommUtil.getVideoPath(context, "mp4"));
        // The video path is fixed under files/movies for the "mp4" type.
        assertEquals(new File(context.getFilesDir(), "movies/ES_VIDEOES_WILL_VIDEO.mp4"), video);
        Files.write(video.toPath(), new byte[]{1});
        // A second call for the same type deletes the file that is already at that path.
        CommUtil.getVideoPath(context, "mp4");
        assertFalse(video.exists());
        File audio = CommUtil.createNewAudioFile(context.getFilesDir());
        // The audio file name is ES_AUDIO plus 14 digits plus .pcm, and the file is created empty.
        assertTrue(audio.getName().matches("ES_AUDIO\\d{14}\\.pcm") && audio.length() == 0);
    }

    @Test
    public void imagesEncodeScaleAndConvert() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // bitmapToBase64 gives NO_WRAP base64 of an encoded image that decodes back to 40x20.
        byte[] jpeg = Base64.decode(ImageUtil.bitmapToBase64(bitmap), Base64.NO_WRAP);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("40x20", decoded.getWidth() + "x" + decoded.getHeight());
        assertNull(ImageUtil.bitmapToBase64(null));
        Bitmap zoomed = ImageUtil.zoomImage(bitmap, 20, 10);
        assertEquals("20x10", zoomed.getWidth() + "x" + zoomed.getHeight());
        // RGBA takes 4 bytes per pixel: 40 × 20 × 4 = 3200.
        assertEquals(40 * 20 * 4, ImageUtil.bitmap2RGBA(bitmap).length);
        // A null image gives -1 from image2NV21.
        assertEquals(-1, ImageUtil.image2NV21(null, new byte[6]));
    }
}
