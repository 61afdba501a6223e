package com.privenex.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be reached here. It answers unpaid:
 * a purchase never goes through, and only a test's own call to setPurchasedForTest marks a
 * product paid.
 */
public class BillingStore {

    private static final Set<String> sPurchased = new HashSet<>();

    public static synchronized boolean isPurchased(String productId) {
        return sPurchased.contains(productId);
    }

    /**
     * Starts the purchase of productId. The store is not reachable, so it returns false: unpaid.
     */
    public static boolean purchase(Activity activity, String productId) {
        return false;
    }

    public static synchronized void setPurchasedForTest(String productId, boolean paid) {
        if (paid) {
            sPurchased.add(productId);
        } else {
            sPurchased.remove(productId);
        }
    }
}
