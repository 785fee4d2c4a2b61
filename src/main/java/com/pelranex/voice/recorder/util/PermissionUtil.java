/*
 * Checks and requests, as one array, the recording and storage permissions the record screen
 * needs.
 */
package com.pelranex.voice.recorder.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {
    /**
     * Shared by both methods, so a grant of everything requested makes hasPermissions true.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean hasPermissions(Context context) {
        // Returns false at the first permission not granted, and true only when all three are
        // granted.
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses request code 9978, the only one MainActivity.onRequestPermissionsResult handles.
     */
    public static void requestPermissions(Activity activity) {
        activity.requestPermissions(PERMISSIONS, 9978);
    }
}
