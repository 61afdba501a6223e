package com.privenex.junkcleaner;

import android.app.Application;
import android.content.Context;

import com.privenex.billing.BillingStore;
import com.privenex.junkcleaner.db.DbHelper;
import com.privenex.junkcleaner.pro.Upgrader;
import com.privenex.junkcleaner.prefs.SettingsHelper;

/**
 * The application: holds the context, the database and the settings for the rest of the app.
 */
public class App extends Application {

    private static Context sContext;
    private static SettingsHelper sSettings;

    @Override
    public void onCreate() {
        // Set before anything else runs: Server builds its action names from it.
        sContext = getApplicationContext();
        sSettings = new SettingsHelper(sContext);
        super.onCreate();
    }

    public static Context getContext() {
        return sContext;
    }

    public static DbHelper getDbHelper() {
        return DbHelper.i(sContext);
    }

    public static SettingsHelper settings() {
        return sSettings;
    }

    public static boolean isPro() {
        return BillingStore.isPurchased(Upgrader.PRODUCT_PRO);
    }
}
