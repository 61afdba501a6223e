package com.privenex.junkcleaner.utils;

import android.content.ComponentName;
import android.provider.Settings;
import android.text.TextUtils;

import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.logic.MainAccessibilityService3;

public class FeatureUtil {

    /**
     * True when the user has enabled MainAccessibilityService3 in the accessibility settings.
     */
    public static boolean isAccessibilityServiceEnabled() {
        String enabled = Settings.Secure.getString(App.getContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        ComponentName service = new ComponentName(App.getContext(), MainAccessibilityService3.class);
        for (String name : TextUtils.split(enabled, ":")) {
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }
}
