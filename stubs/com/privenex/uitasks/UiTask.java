package com.privenex.uitasks;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Stand-in for the maker's uitasks library, which is not served: one job on one package, done by
 * driving the system's App info screen of that package through the accessibility service.
 * UiTaskManager starts it, then hands it each window event until it reports itself done.
 */
public abstract class UiTask {
    protected final String mPackage;

    public UiTask(String packageName) {
        mPackage = packageName;
    }

    public String getPackage() {
        return mPackage;
    }

    /**
     * Opens the App info screen of the package.
     */
    void start(AccessibilityService service) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + mPackage));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }

    /**
     * Takes one step on the window that the event shows; true when the job is done.
     */
    boolean onEvent(AccessibilityEvent event, AccessibilityService service) {
        AccessibilityNodeInfo root = event.getSource();
        if (root == null) {
            root = service.getRootInActiveWindow();
        }
        return root != null && onWindow(root);
    }

    protected abstract boolean onWindow(AccessibilityNodeInfo root);

    /**
     * The first node under root whose text is one of texts (case and outer blanks aside), or
     * null.
     */
    protected static AccessibilityNodeInfo find(AccessibilityNodeInfo root, String... texts) {
        if (root == null) {
            return null;
        }
        CharSequence text = root.getText();
        if (text != null) {
            for (String t : texts) {
                if (t.equalsIgnoreCase(text.toString().trim())) {
                    return root;
                }
            }
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            AccessibilityNodeInfo found = find(root.getChild(i), texts);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The node itself when it is clickable, else its nearest clickable parent, else the node.
     */
    protected static AccessibilityNodeInfo clickable(AccessibilityNodeInfo node) {
        for (AccessibilityNodeInfo n = node; n != null; n = n.getParent()) {
            if (n.isClickable()) {
                return n;
            }
        }
        return node;
    }

    /**
     * Clicks the button that node stands for; false when that button is disabled.
     */
    protected static boolean click(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo button = clickable(node);
        return button.isEnabled() && button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }
}
