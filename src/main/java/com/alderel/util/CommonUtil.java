package com.alderel.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The device id and the container ids that the SDK keeps in its preferences.
 */
public class CommonUtil {

    private static final String SP_KEY_DEVICE_ID = "deviceId";

    /**
     * A random id made on first use and kept in the preferences, so it stays the same per install.
     */
    public static synchronized String getDeviceId(Context context) {
        SpUtil spUtil = SpUtil.getInstance(context);
        String deviceId = spUtil.getString(SP_KEY_DEVICE_ID);
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            spUtil.setString(SP_KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public static List<String> getContainerIds(Context context) {
        String[] ids = SpUtil.getInstance(context).getStringList(CommonValue.SP_KEY_CONTAINER_ID);
        return ids == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(ids));
    }
}
