package com.alderel.auth.h5.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alderel.permission.CheckPermServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers of the web activities: the device id, the start-up permission request, toasts,
 * time stamps and the origin check of their bridge.
 */
public class CommonUtil {

    /**
     * The request code that AppWebActivity.onRequestPermissionsResult checks.
     */
    public static final int REQUEST_CODE_PERMISSION = 1;

    public static String getDeviceId(Context context) {
        return com.alderel.util.CommonUtil.getDeviceId(context);
    }

    /**
     * Asks for the permissions that are still missing and that this Android version can grant;
     * nothing is asked when all are granted.
     */
    public static void permissionGet(Activity activity) {
        List<String> missing = CheckPermServer.missing(activity, CheckPermServer.PERMISSION_LAUNCH);
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * Whether two addresses have the same scheme, host and port. The web activities answer the
     * bridge, and grant a page's camera or microphone request, only for the origin of the address
     * they were started with.
     */
    public static boolean sameOrigin(String url, String startUrl) {
        if (url == null || startUrl == null) {
            return false;
        }
        Uri page = Uri.parse(url), start = Uri.parse(startUrl);
        return TextUtils.equals(page.getScheme(), start.getScheme()) && TextUtils.equals(page.getHost(), start.getHost())
                && page.getPort() == start.getPort();
    }

    public static boolean hasAllPermissionGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }

    public static String getCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
