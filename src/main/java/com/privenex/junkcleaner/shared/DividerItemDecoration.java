package com.privenex.junkcleaner.shared;

import android.content.Context;

/**
 * The lists' divider: recyclerview-v7's own.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
