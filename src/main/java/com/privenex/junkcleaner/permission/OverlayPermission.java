package com.privenex.junkcleaner.permission;

import android.os.Build;
import android.provider.Settings;

import com.privenex.junkcleaner.App;

public class OverlayPermission {

    /**
     * Drawing over other apps needs the user's grant from API 23 on.
     */
    public static boolean hasOverlayPermissionGranted() {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(App.getContext());
    }
}
