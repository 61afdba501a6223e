package com.privenex.junkcleaner.utils;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.junkcleaner.R;

/**
 * Dialogs that explain a permission a clean run needs and open the system screen that grants it.
 */
public class PermissionManager {

    public static AppCompatDialog createRequestAccessibilityPermissionDialog(Fragment fragment) {
        return createDialog(fragment, R.string.perm_accessibilityMsg,
                new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public static AppCompatDialog createRequestOverlayPermissionDialog(Fragment fragment) {
        return createDialog(fragment, R.string.perm_overlayMsg,
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + fragment.getActivity().getPackageName())));
    }

    private static AppCompatDialog createDialog(final Fragment fragment, int message, final Intent settings) {
        return new AlertDialog.Builder(fragment.getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.perm_openSettings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.startActivity(settings);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
