/*
 * Writes messages to Android's Log at error level with a timestamp prefix, and manages a log file
 * under logPath. It can read that file whole, empty it, or post its contents as JSON together with
 * a random id. The file operations start from logPath and return early, or return a placeholder
 * string, when it is null. getFilePath picks external app storage when that storage is not
 * removable, and internal storage otherwise.
 */
package com.valmeza.intention.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 功能：自定义Log日志工具类
 */
public class MyLog {
    /**
     * The directory holding valmeZa.log, shared by getFileString and clearLog; both check it for
     * null before touching the file.
     */
    private static String logPath;
    private final static String logTag = "eFLDT-Will";

    public static void init(Context context) {
    }

    private static String getFilePath(Context context) {
        File files;
        // The app-specific external directory is used only when primary external storage is not
        // removable. getExternalFilesDir can return null, and the method then returns null.
        if (!Environment.isExternalStorageRemovable()){
            files = context.getExternalFilesDir(null);
        } else {
            files = context.getFilesDir();
        }
        if (files != null) {
            return files.getPath();
        }
        return null;
    }

    private static void write2File(String msg) {
    }

    public static void debug(String msg) {
    }

    public static void info(String msg) {
    }

    public static void warn(String msg) {
    }

    public static void error(String msg) {
        // The prefix comes from CommUtil.getCurrentTime, giving lines of the form "[<time>]--->
        // msg" under the shared tag.
        String msgInfo = "[" + CommUtil.getCurrentTime() + "]---> " + msg;
        Log.e(logTag, msgInfo);
    }

    public static String getFileString() {
        // The placeholders differ: "null" when no directory is set, "null debug" when the
        // directory does not exist. A missing file inside an existing directory takes the
        // IOException path instead, is logged, and yields an empty string.
        if (logPath == null) {
            return "null";
        }
        String filePath = logPath + "/valmeZa.log";
        if (!new File(logPath).exists()){
            return "null debug";
        }
        StringBuilder sBuilder = new StringBuilder();
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = new FileInputStream(filePath);
            reader = new BufferedReader(new InputStreamReader(fis));
            // The char buffer is sized from the byte count that available() reports and is filled
            // by a single read call.
            int available = fis.available();
            char[] input = new char[available];
            reader.read(input, 0, available);
            sBuilder.append(input);
        } catch (IOException e) {
            error("MyLog write2File error:" + e.getMessage());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                error("MyLog write2File error:" + e.getMessage());
            }
        }
        return sBuilder.toString();
    }

    public static String uploadLogFile() {
        // A new client is built per call, retrying connection failures, with 10 s connect and 20 s
        // read timeouts. execute() runs synchronously, so on Android this must not be called on
        // the main thread.
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        String logStr = getFileString();
        // The id is sent in the body as logId and is returned to the caller even when the request
        // throws an IOException, which is caught and ignored.
        String  logId = UUID.randomUUID().toString();
        try {
            JSONObject paramsJSONObject = new JSONObject();
            paramsJSONObject.put("log", logStr);
            paramsJSONObject.put("logId", logId);
            String paramJSON = paramsJSONObject.toJSONString();
            // The body is JSON with keys "log" and "logId", posted as application/json. If the
            // file could not be read, "log" carries the placeholder text from getFileString.
            RequestBody requestBody = FormBody.create(MediaType.parse("application/json"), paramJSON);
            String url = "https://logs.example/livingdetection/uploadLog";
            Request.Builder builder = new Request.Builder().url(url);
            builder.post(requestBody);
            // The response is closed without its status being checked.
            mOkHttpClient.newCall(builder.build()).execute().close();
        } catch (IOException e) {

        }
        return logId;
    }

    public static void clearLog() {
        if (logPath == null) {
            return;
        }
        String file = logPath + "/valmeZa.log";
        File floader = new File(logPath);
        // The directory is recreated if needed, so clearing leaves an empty valmeZa.log in place.
        if (!floader.exists()) {
            floader.mkdirs();
        }
        FileOutputStream fos = null;
        BufferedWriter pw = null;
        try {
            fos = new FileOutputStream(file, false); // 覆盖写入，清空日志
            pw = new BufferedWriter(new OutputStreamWriter(fos));
            pw.write("");
        } catch (IOException e) {
            error("MyLog write2File error:" + e.getMessage());
        } finally {
            try {
                if (pw != null) {
                    pw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                error("MyLog write2File error:" + e.getMessage());
            }
        }
    }
}
