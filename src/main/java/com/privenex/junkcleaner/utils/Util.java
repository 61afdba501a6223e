package com.privenex.junkcleaner.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.privenex.junkcleaner.App;

import java.util.Locale;

public class Util {

    /**
     * Shows the context's texts in language (a code such as "de"); "" is the system's language.
     */
    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, String language) {
        Locale locale = language.isEmpty()
                ? Resources.getSystem().getConfiguration().locale : new Locale(language);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    @SuppressWarnings("deprecation")
    public static void closeNotificationPanel() {
        App.getContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
