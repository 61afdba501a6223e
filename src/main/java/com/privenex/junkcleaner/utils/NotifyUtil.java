package com.privenex.junkcleaner.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

public class NotifyUtil {

    /**
     * The lightness, 0 to 255, of the status bar colour that the context's theme gives.
     */
    public static int getStatusBarBackgroundLightValue(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.statusBarColor, value, true);
        int c = value.data;
        int max = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
        int min = Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
        return (max + min) / 2;
    }
}
