package com.privenex.junkcleaner.pro;

import android.app.Activity;

import com.privenex.billing.BillingStore;
import com.privenex.junkcleaner.R;
import com.privenex.taflib.helpers.MsgHelper;

/**
 * Buys the pro version through the app store's billing.
 */
public class Upgrader {

    public static final String PRODUCT_PRO = "pro";

    private final Activity mActivity;

    public Upgrader(Activity activity) {
        mActivity = activity;
    }

    /**
     * Starts the purchase of pro; when it does not go through, the user is told.
     */
    public void upgrade() {
        if (!BillingStore.purchase(mActivity, PRODUCT_PRO)) {
            MsgHelper.toastLong(mActivity, mActivity.getString(R.string.pro_purchaseFailed));
        }
    }
}
