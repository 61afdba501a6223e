package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's taflib library, which is not served: package lookups through the
 * PackageManager.
 */
public class PackageHelper {

    /**
     * Packages of the home screens (launchers) installed.
     */
    public static List<String> getLauncherApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<String> out = new ArrayList<>();
        for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(intent, 0)) {
            out.add(ri.activityInfo.packageName);
        }
        return out;
    }

    /**
     * The app's label, or "" when the package is unknown.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The app's icon, or null when the package is unknown.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
