package com.alderel.ifaa.utils;

import android.content.Context;

import com.alderel.util.SpUtil;

/**
 * Keeps the IFAA service address that the page names in the SDK's preferences.
 */
public class Utils {

    private static final String SP_KEY_IFAA_URL = "ifaaUrl";

    public static void saveIfaaUrl(Context context, String url) {
        SpUtil.getInstance(context).setString(SP_KEY_IFAA_URL, url);
    }

    public static String getIfaaUrl(Context context) {
        return SpUtil.getInstance(context).getString(SP_KEY_IFAA_URL);
    }
}
