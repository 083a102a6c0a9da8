package com.alderel.caauth;

import android.app.Activity;

import com.alderel.ifaa.IfaaUtil;
import com.alipay.sdk.app.AuthTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's own service calls: Alipay sign-in, the face check with its video upload, and the two
 * requests the OSS upload needs (POST JSON to baseUrl + "/oss/sign" and "/oss/fileName", answered
 * with {"code":0,"data":...}). env 1 is the test environment, 2 the release one.
 */
public class CaAuthSdk {

    public static final int ENV_TEST = 1;
    public static final int ENV_RELEASE = 2;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    private final int env;

    private CaAuthSdk(int env) {
        this.env = env;
    }

    public static CaAuthSdk getInstance(int env) {
        return new CaAuthSdk(env);
    }

    /**
     * Asks Alipay for an auth code for state in this environment, off the main thread; the callback runs on the main
     * thread with ResultBean(0, msg, authCode) or the failure.
     */
    public void aliPayAuth(final Activity activity, final String state, final CaCallBack callBack) {
        new Thread(() -> {
            Map<String, String> result = new AuthTask(activity).authV2("state=" + state + "&env=" + (env == ENV_RELEASE ? "release" : "test"), true);
            String status = result.get("resultStatus");
            String authCode = "";
            String payload = result.get("result") == null ? "" : result.get("result");
            for (String pair : payload.split("&")) {
                if (pair.startsWith("auth_code=")) {
                    authCode = pair.substring("auth_code=".length());
                }
            }
            final ResultBean bean = "9000".equals(status) && !authCode.isEmpty()
                    ? new ResultBean(0, "授权成功", authCode)
                    : new ResultBean(-1, "授权失败: " + status + " " + result.get("memo"), "");
            activity.runOnUiThread(() -> callBack.caResult(bean));
        }, "alipay-auth").start();
    }

    /**
     * The face check with the token, then the upload of its video with the verify message; once the
     * upload has ended, the callback gets code 0 and the verify message, or the failure.
     */
    public void faceAuthES(final Activity activity, final String token, final String url, final String appId,
                           final String appName, final boolean isRelease, final CaCallBack callBack) {
        IfaaUtil.getInstance().livingDetection(activity, token, resultBean -> {
            if (!"0".equals(resultBean.getCode())) {
                callBack.caResult(new ResultBean(-1, resultBean.getData(), resultBean.getData()));
                return;
            }
            String verifyMsg = resultBean.getData();
            File video = IfaaUtil.getInstance().getVideoFile("");
            AliYunUtil.getInstance().initOSS(activity, url, token);
            AliYunUtil.getInstance().uploadFile(url, video.getPath(), token, verifyMsg, appId, appName, isRelease,
                    uploaded -> activity.runOnUiThread(() -> callBack.caResult(uploaded.getCode() == 0
                            ? new ResultBean(0, "活体识别成功", verifyMsg) : new ResultBean(-1, uploaded.getMsg(), uploaded.getMsg()))));
        });
    }

    /**
     * @return the service's signature of content for OSS, or "" when the service refuses
     */
    public static String serviceSign(String baseUrl, String content, String esToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("content", content);
            body.put("esToken", esToken);
            return post(baseUrl + "/oss/sign", body);
        } catch (JSONException | IOException e) {
            return "";
        }
    }

    /**
     * Tells the service the name of the uploaded video and its verify message.
     */
    public static String sendFileName(String baseUrl, String esToken, String objectKey, String verifyMsg,
                                      String appId, String appName) {
        try {
            JSONObject body = new JSONObject();
            body.put("esToken", esToken);
            body.put("objectKey", objectKey);
            body.put("verifyMsg", verifyMsg);
            body.put("appId", appId);
            body.put("appName", appName);
            return post(baseUrl + "/oss/fileName", body);
        } catch (JSONException | IOException e) {
            return "";
        }
    }

    private static String post(String url, JSONObject body) throws IOException, JSONException {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return "";
            }
            JSONObject answer = new JSONObject(response.body().string());
            return answer.optInt("code", -1) == 0 ? answer.optString("data") : "";
        }
    }
}
