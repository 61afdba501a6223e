package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Stand-in for the maker's taflib library, which is not served. Toasts are posted to the main
 * thread, so callers on background threads may use it.
 */
public class MsgHelper {

    public static void toastLong(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
