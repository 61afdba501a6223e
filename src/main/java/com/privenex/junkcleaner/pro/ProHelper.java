package com.privenex.junkcleaner.pro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.R;

public class ProHelper {

    /**
     * Tells that the feature needs pro; the upgrade button runs onUpgrade.
     */
    public static void alertProFeatureRestriction(Activity activity, final Runnable onUpgrade) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.pro_proFeatureDialog_proFeatureMsg)
                .setPositiveButton(R.string.pro_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUpgrade.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static String getAppTitle(Context context) {
        return context.getString(App.isPro() ? R.string.app_name_pro : R.string.app_name);
    }
}
