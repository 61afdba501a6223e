/*
 * Static entry point that other code uses to send actions to Server. Each call builds an explicit
 * intent carrying one action string and starts it through startService, which picks the right
 * platform call. hasStartConditions is the check Server applies before starting actions.
 */
package com.privenex.junkcleaner.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.permission.OverlayPermission;
import com.privenex.junkcleaner.utils.FeatureUtil;

public class ServerManager {
    private static String TAG = ServerManager.class.getSimpleName();


    public static void recover() {
        // Recovery happens only when the activate-server setting is on. Server does nothing
        // further for ACTION_RECOVER, so this only brings up the service and its notification.
        if(App.settings().getActivateServer()) {
            Intent intent = new Intent(App.getContext(), Server.class);
            intent.setAction(Server.ACTION_RECOVER);
            ServerManager.startService(App.getContext(), intent);
        }
    }

    public static void startActions(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_START_ACTIONS);
        ServerManager.startService(App.getContext(), intent);
    }


    public static void stopServer(){
        Intent intent = new Intent(App.getContext(), Server.class);
        // Unloading goes through a start request. If the service is not running, it is first
        // created and put in the foreground, then it stops itself.
        intent.setAction(Server.ACTION_UNLOAD);
        ServerManager.startService(App.getContext(), intent);
    }

    public static void stopActions(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_STOP_ACTIONS);
        ServerManager.startService(App.getContext(), intent);
    }


    public static boolean hasStartConditions() {
        // Both conditions are required: the accessibility service must be enabled and the overlay
        // permission granted.
        return FeatureUtil.isAccessibilityServiceEnabled() && OverlayPermission.hasOverlayPermissionGranted();
    }


    public static void startService(Context context, Intent intent){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, a service started this way must call startForeground promptly, which
            // Server.onCreate does.
            context.startForegroundService(intent);
        } else {
            // Pre-O behavior.
            context.startService(intent);
        }
    }
}
