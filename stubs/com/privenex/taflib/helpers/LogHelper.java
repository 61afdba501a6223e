package com.privenex.taflib.helpers;

import android.util.Log;

/**
 * Stand-in for the maker's taflib library, which is not served: logs through android.util.Log.
 */
public class LogHelper {
    public static final String TAG = "junkcleaner";

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logx(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
