/*
 * Lists installed package names, split into user and system apps by ApplicationInfo flags, and
 * always leaves out this app itself. Both lists come from getInstalledPackages(0) plus a lookup
 * for each package. A package whose lookup throws is logged and skipped, so the rest of the list
 * is still built. Passing withFlagged as false drops apps in the stopped state. getInstalledApps
 * puts the user list first and adds the system list only on request.
 */
package com.privenex.junkcleaner.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class SystemUtil {
    public static String TAG = SystemUtil.class.getSimpleName();

    public static List<String> getInstalledApps(Context context, boolean includeSystem, boolean withFlagged){
        List<String> list = new ArrayList<>();

        list.addAll(getUserApps(context, withFlagged));
        if(includeSystem){
            list.addAll(getSystemApps(context, withFlagged));
        }

        return list;
    }


    public static List<String> getUserApps(Context context, boolean withFlagged){
        PackageManager pm =context.getPackageManager();
        List<PackageInfo> pkgAppsList = pm.getInstalledPackages(0);
        List<String> userApps = new  ArrayList<>();

        for (PackageInfo pi : pkgAppsList) {
            try {
                // Null names and this app's own package are skipped.
                if(pi.packageName == null || context.getPackageName().equals(pi.packageName))
                    continue;
                // User apps are kept only if they have a launcher intent. The system list has no
                // such requirement.
                if (context.getPackageManager().getLaunchIntentForPackage(pi.packageName) == null)
                    continue;

                ApplicationInfo ai = pm.getApplicationInfo(pi.packageName, 0);

                // Updated system apps count as system, so only packages with both flags clear
                // reach the user list.
                if ( (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        &&  (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 ){
                    // FLAG_STOPPED is set for apps that were force-stopped or never launched. With
                    // withFlagged false those are left out.
                    if(withFlagged ||( (ai.flags & ApplicationInfo.FLAG_STOPPED) == 0)) {
                        userApps.add(pi.packageName);
                    }
                }
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
        return userApps;
    }


    public static List<String> getSystemApps(Context context, boolean withFlagged){
        PackageManager pm =context.getPackageManager();
        List<PackageInfo> pkgAppsList = pm.getInstalledPackages(0);
        List<String> systemApps = new  ArrayList<>();
        List<String> exceptionApps = new  ArrayList<>();

        // Launcher apps and these three packages are matched by exact name and never appear in the
        // system list.
        exceptionApps.addAll(PackageHelper.getLauncherApps(context));
        exceptionApps.add("com.android.systemui");
        exceptionApps.add("com.android.phone");
        exceptionApps.add("com.android.cellbroadcastreceiver");


        for (PackageInfo pi : pkgAppsList) {
            try {
                if(pi.packageName == null || context.getPackageName().equals(pi.packageName))
                    continue;
                if( exceptionApps.contains( pi.packageName ) )
                    continue;

                ApplicationInfo ai = pm.getApplicationInfo(pi.packageName, 0);

                // Either system flag qualifies a package. For example, FLAG_SYSTEM with
                // FLAG_STOPPED set and withFlagged false is excluded, while the same flags with
                // withFlagged true are kept.
                if (( (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        ||  (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                        && (withFlagged || ( (ai.flags & ApplicationInfo.FLAG_STOPPED) == 0) ) ){
                        {
                        systemApps.add(pi.packageName);
                    }
                }
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
        return systemApps;
    }
}
