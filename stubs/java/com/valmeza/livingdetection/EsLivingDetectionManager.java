/*
 * Stand-in for the face SDK's engine (camera, face models and the vendor's service cannot be had
 * here): the static fields and members its callers use. verifyInit answers the config's JSON;
 * startLivingDetect "records" a short video file where CommUtil.getVideoPath puts it (bytes made
 * from the token and the time, not a playable film) and answers a verify message
 * {"token":..., "videoDigest": SHA-256 of the video in hex, "time":...}; an empty token fails
 * with the engine's error tip.
 */
package com.valmeza.livingdetection;

import android.app.Activity;
import android.content.Context;

import com.valmeza.intention.constants.EsLivingDetectErrorCode;
import com.valmeza.intention.util.CommUtil;
import com.valmeza.intention.util.HashUtils;
import com.valmeza.livingdetection.bean.EsLDTInitConfig;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class EsLivingDetectionManager {

    public static boolean s_isOpenVideoRecorder;
    public static boolean s_isAutoUploadVerifyMsg = true;
    public static boolean s_isDeleteVideoInNextAuth = true;
    public static boolean s_isUseStrictMode = true;
    public static String _token = "";
    public static Locale currentLocale = Locale.CHINA;
    public static Context context;

    private String videoPath = "";

    public static void Init() {
    }

    public EsLivingDetectionManager(Activity activity) {
        context = activity.getApplicationContext();
    }

    public EsLivingDetectResult verifyInit(EsLDTInitConfig config) {
        return new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_SUCCESS, "", config.toJsonStr());
    }

    public void startLivingDetect(String token, EsLivingDetectCallback callback) {
        if (token == null || token.isEmpty()) {
            callback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_FAILED,
                    EsLivingTitle.getTitleWithTitleEnum("24"), ""));
            return;
        }
        _token = token;
        try {
            long time = System.currentTimeMillis();
            byte[] video = new byte[4096];
            byte[] seed = (token + time).getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < video.length; i++) {
                video[i] = (byte) (seed[i % seed.length] ^ i);
            }
            if (s_isOpenVideoRecorder) {
                videoPath = CommUtil.getVideoPath(context, "mp4");
                try (FileOutputStream out = new FileOutputStream(videoPath)) {
                    out.write(video);
                }
            }
            JSONObject verifyMsg = new JSONObject();
            verifyMsg.put("token", token);
            verifyMsg.put("videoDigest", Hex.toHexString(HashUtils.digest("SHA-256", video)));
            verifyMsg.put("time", time);
            callback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_SUCCESS, "", verifyMsg.toString()));
        } catch (IOException | JSONException | java.security.NoSuchAlgorithmException e) {
            callback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION, e.getMessage(), ""));
        }
    }

    /**
     * The last recording, or the file at filePath when one is given.
     */
    public File getVideoFile(String filePath) {
        return new File(filePath == null || filePath.isEmpty() ? videoPath : filePath);
    }
}
