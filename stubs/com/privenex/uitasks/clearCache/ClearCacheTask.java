package com.privenex.uitasks.clearCache;

import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.uitasks.UiTask;

/**
 * Stand-in for the maker's uitasks library, which is not served: clears the cache of one app.
 * On its App info screen it clicks "Storage" (or "Storage & cache"), then "Clear cache". Done when
 * that is clicked, or when it is disabled (nothing to clear).
 */
public class ClearCacheTask extends UiTask {

    public ClearCacheTask(String packageName) {
        super(packageName);
    }

    @Override
    protected boolean onWindow(AccessibilityNodeInfo root) {
        AccessibilityNodeInfo clearCache = find(root, "Clear cache");
        if (clearCache != null) {
            click(clearCache);
            return true;
        }
        AccessibilityNodeInfo storage = find(root, "Storage", "Storage & cache");
        if (storage != null) {
            click(storage);
        }
        return false;
    }
}
