package com.privenex.junkcleaner.prefs;

import android.content.Context;

/**
 * The app's settings.
 */
public class SettingsHelper extends BasePrefsHelper {

    /** The language code of the app's texts; "" is the system's. */
    public static final String KEY_PREF_LANGUAGE = "pref_language";
    public static final String KEY_PREF_CLEAN_USER_APPS = "pref_cleanUserApps";
    public static final String KEY_PREF_CLEAN_SYSTEM_APPS = "pref_cleanSystemApps";
    /** Keeps Server loaded between runs, and recovers it when the accessibility service connects. */
    public static final String KEY_PREF_ACTIVATE_SERVER = "pref_activateServer";

    public SettingsHelper(Context context) {
        super(context);
    }

    public String getLanguage() {
        return mPrefs.getString(KEY_PREF_LANGUAGE, "");
    }

    public boolean getCleanUserApps() {
        return mPrefs.getBoolean(KEY_PREF_CLEAN_USER_APPS, true);
    }

    public void setCleanUserApps(boolean clean) {
        mPrefs.edit().putBoolean(KEY_PREF_CLEAN_USER_APPS, clean).apply();
    }

    public boolean getCleanSystemApps() {
        return mPrefs.getBoolean(KEY_PREF_CLEAN_SYSTEM_APPS, false);
    }

    public void setCleanSystemApps(boolean clean) {
        mPrefs.edit().putBoolean(KEY_PREF_CLEAN_SYSTEM_APPS, clean).apply();
    }

    public boolean getActivateServer() {
        return mPrefs.getBoolean(KEY_PREF_ACTIVATE_SERVER, false);
    }
}
