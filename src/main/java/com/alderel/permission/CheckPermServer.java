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
     * Whether this Android version can grant the permission: from Android 13 on, an app that
     * targets it is never granted the two storage permissions, so they are not asked for there.
     */
    public static boolean grantable(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || !(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * @return true while a permission is missing
     */
    public boolean permissionSet(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        boolean refused = false;
        for (String permission : permissions) {
            if (grantable(permission) && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                refused |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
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
