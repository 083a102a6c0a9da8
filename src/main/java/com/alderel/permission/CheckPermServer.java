package com.alderel.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the permissions a feature needs before it starts. A missing permission is asked for with
 * request code 1, the code the activities' onRequestPermissionsResult expects; one that the user
 * has already refused runs the refusal listener.
 */
public class CheckPermServer {

    public static final String[] PERMISSION_LAUNCH = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final int REQUEST_CODE = 1;

    private final DialogInterface.OnClickListener onRefuse;

    public CheckPermServer(Activity activity, DialogInterface.OnClickListener onRefuse) {
        this.onRefuse = onRefuse;
    }

    /**
     * The permissions of the list that are not granted yet and that this Android version can
     * grant: from Android 13 on, an app that targets it is never granted the two storage
     * permissions, so they are left out there.
     */
    public static List<String> missing(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            boolean storage = permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !storage)
                    && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * @return true while a permission is missing
     */
    public boolean permissionSet(Activity activity, String[] permissions) {
        List<String> missing = missing(activity, permissions);
        boolean refused = false;
        for (String permission : missing) {
            refused |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (missing.isEmpty()) {
            return false;
        }
        if (refused && onRefuse != null) {
            onRefuse.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
        return true;
    }
}
