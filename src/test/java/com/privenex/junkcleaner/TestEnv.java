/*
 * Fakes the device the app runs on and clears the app's process-wide state between Robolectric
 * tests. reset() is meant to run first in each test, before any install or whitelist call, because
 * it drops the cached singletons and the default event bus that later calls would otherwise reuse.
 * install, setDevice, whitelist, grantOverlay and enableAccessibilityService seed the shadow
 * package manager, activity manager, StatFs, database and settings. layout and waitFor then let a
 * test drive a built activity until its lists are filled and have rows.
 */
package com.privenex.junkcleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.privenex.billing.BillingStore;

import com.privenex.junkcleaner.db.AppEntity;
import com.privenex.junkcleaner.db.DbHelper;
import com.privenex.junkcleaner.db.ExceptionAppDB;
import com.privenex.junkcleaner.logic.ActionController;
import com.privenex.junkcleaner.logic.MainAccessibilityService3;
import com.privenex.junkcleaner.pro.Upgrader;
import com.privenex.uitasks.UiTaskManager;

import de.greenrobot.event.EventBus;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: plays the device (installed apps, permissions) and resets the app's process-wide
 * singletons, which Robolectric keeps from one test to the next.
 */
public final class TestEnv {
    private TestEnv() {
    }

    /**
     * Each listed class must declare a static field named sInstance, or getDeclaredField throws
     * NoSuchFieldException and the calling test's setUp fails.
     */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{DbHelper.class, ActionController.class, UiTaskManager.class,
                MainAccessibilityService3.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            // A leftover DbHelper is closed before its reference is cleared, so that its database
            // connection is not left open once nothing refers to it.
            if (f.get(null) instanceof DbHelper) {
                ((DbHelper) f.get(null)).close();
            }
            f.set(null, null);
        }
        // Clearing EventBus's defaultInstance makes the next EventBus.getDefault() build a new
        // bus. Subscribers registered by earlier tests, such as ExceptionAppDBTest's instance,
        // therefore do not receive this test's events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Every test starts as a non-pro user; MainScreenTest sets the purchase to true where it
        // needs pro.
        BillingStore.setPurchasedForTest(Upgrader.PRODUCT_PRO, false);
    }

    /** Installs a package; a user app gets a launcher activity, a system app FLAG_SYSTEM. */
    public static void install(String pkg, String label, boolean system, long cacheSize) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_INSTALLED is set on every package; a system app also gets FLAG_SYSTEM.
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        PackageStats stats = new PackageStats(pkg);
        // This is the cache size the app reads for the package; MainScreenTest gives sizes from
        // 30000 to 80000 bytes.
        stats.cacheSize = cacheSize;
        ShadowPackageManager pm = shadowOf(App.getContext().getPackageManager());
        pm.addPackage(info, stats);
        // Only user apps get a MAIN/LAUNCHER resolve entry. LogicRulesTest shows that a package
        // without one is not listed as a user app, and that a test wanting a HOME entry adds it
        // itself.
        if (!system) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            ResolveInfo main = new ResolveInfo();
            main.activityInfo = new ActivityInfo();
            main.activityInfo.packageName = pkg;
            main.activityInfo.name = pkg + ".Main";
            pm.addResolveInfoForIntent(launch, main);
        }
    }

    /** Memory in MB and storage in 4 KiB blocks. */
    public static void setDevice(long totalMemMb, long availMemMb, int blocks, int availableBlocks) {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // Converts MB to bytes, for example 1024 MB becomes 1,073,741,824 bytes.
        mem.totalMem = totalMemMb * 1024 * 1024;
        mem.availMem = availMemMb * 1024 * 1024;
        ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(mem);
        // Registers the data directory with the given total blocks and uses availableBlocks for
        // both the free and the available count.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, availableBlocks, availableBlocks);
    }

    public static void whitelist(String pkg) {
        // Goes through the app's own ExceptionAppDB.add, so it skips a package already there and
        // announces the change the same way a user's add does.
        ExceptionAppDB.add(new AppEntity(pkg));
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public static void grantOverlay() {
        // LogicRulesTest shows that the overlay permission alone is not enough for
        // ActionController to start.
        ShadowSettings.setCanDrawOverlays(true);
    }

    public static void enableAccessibilityService() {
        // Writes the app's accessibility service as the whole enabled-services value, replacing
        // any other entry. Together with grantOverlay, this makes
        // ServerManager.hasStartConditions() true in LogicRulesTest.
        Settings.Secure.putString(App.getContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(App.getContext(), MainAccessibilityService3.class).flattenToString());
    }

    /** Lays the activity out on a 1080x1920 screen, so that the lists show their rows. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY fixes the size regardless of Robolectric's default display; measure has to run
        // before layout.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper, and lets the app's other threads work, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds of wall-clock time, after which the loop fails the test with
        // an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // idle() runs the tasks queued on the main looper, including results that background
            // work posts there. The 10 ms sleep gives the app's worker threads time to make
            // progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // One more idle() runs whatever was posted in the same pass that made the condition true,
        // such as adapter updates, so that a following layout sees them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
