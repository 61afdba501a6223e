package com.privenex.junkcleaner.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Access to the app's default SharedPreferences. Each changed key is handed to the registered
 * PrefsListeners.
 */
public class BasePrefsHelper implements SharedPreferences.OnSharedPreferenceChangeListener {

    public interface PrefsListener {
        void onPrefChanged(String key);
    }

    protected final SharedPreferences mPrefs;
    private final List<PrefsListener> mListeners = new CopyOnWriteArrayList<>();

    public BasePrefsHelper(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    public void addListener(PrefsListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(PrefsListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        for (PrefsListener listener : mListeners) {
            listener.onPrefChanged(key);
        }
    }
}
