package com.privenex.taflib.helpers;

import android.content.Context;
import android.util.TypedValue;

/**
 * Stand-in for the maker's taflib library, which is not served.
 */
public class ThemeHelper {

    /**
     * The resource id that the context's theme gives the attribute, or 0 when it gives none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}
