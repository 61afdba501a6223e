package com.privenex.uitasks.forcestop;

import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.uitasks.UiTask;

/**
 * Stand-in for the maker's uitasks library, which is not served: force-stops one app. On its App
 * info screen it clicks "Force stop", then "OK" in the confirmation. Done then, or at once when
 * "Force stop" is disabled (the app is not running).
 */
public class ForceStopTask extends UiTask {
    private boolean mStopClicked;

    public ForceStopTask(String packageName) {
        super(packageName);
    }

    @Override
    protected boolean onWindow(AccessibilityNodeInfo root) {
        if (mStopClicked) {
            AccessibilityNodeInfo ok = find(root, "OK");
            return ok != null && click(ok);
        }
        AccessibilityNodeInfo forceStop = find(root, "Force stop");
        if (forceStop == null) {
            return false;
        }
        mStopClicked = click(forceStop);
        return !mStopClicked;
    }
}
