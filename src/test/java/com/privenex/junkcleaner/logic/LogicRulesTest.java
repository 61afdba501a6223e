/*
 * Checks the pieces the clean run and the main screen rest on. These are the Action lifecycle
 * (execute, isRunning, waitForCompletion, stop), ActionController's refusal to start without both
 * permissions, CacheReader's bookkeeping as sizes are reported, and SystemUtil's split of
 * installed packages into user and system apps. Each test starts from TestEnv.reset and seeds the
 * shadow package manager and settings directly.
 */
package com.privenex.junkcleaner.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.TestEnv;
import com.privenex.junkcleaner.logic.actions.Action;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Collections;

/**
 * The rules that the clean run and the main screen rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LogicRulesTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
    }

    /**
     * The base Action's execute() returns false, as the first assertion below shows. This subclass
     * returns true from onExecute and never completes, so it stays running until stop() is called.
     */
    static class StartedAction extends Action {
        StartedAction() {
            super(null);
        }

        @Override
        protected boolean onExecute() {
            return true;
        }
    }

    @Test
    public void actionWaitsUntilStoppedOrTimedOut() throws Exception {
        assertFalse(new Action(null).execute());

        final Action action = new StartedAction();
        assertTrue(action.execute());
        assertTrue(action.isRunning());
        long start = System.currentTimeMillis();
        // Nothing completes the action, so the timed wait only returns once its 50 ms have passed.
        action.waitForCompletion(50);
        assertTrue(System.currentTimeMillis() - start >= 50);

        // The untimed wait runs on another thread, so this thread can release it with stop();
        // join(2000) keeps a wait that never ends from hanging the test.
        Thread waiter = new Thread(action::waitForCompletion);
        waiter.start();
        // The 100 ms sleep lets the waiter block before stop() is called, so the test checks a
        // real wake-up and not a stop that came first.
        Thread.sleep(100);
        action.stop();
        waiter.join(2000);
        assertFalse(waiter.isAlive());
        assertFalse(action.isRunning());

        // A stopped action does not wait.
        start = System.currentTimeMillis();
        action.waitForCompletion();
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void actionFinishedWhileStartingIsNoLongerRunning() {
        Action action = new Action(null) {
            @Override
            protected boolean onExecute() {
                // The action completes inside onExecute, before execute() has returned.
                onActionCompleted();
                return true;
            }
        };
        assertTrue(action.execute());
        // A completion that happens while the action is starting must not be undone by execute()
        // returning true.
        assertFalse(action.isRunning());
    }

    @Test
    public void actionControllerNeedsBothPermissions() {
        TestEnv.install("com.example.a", "A", false, 0);
        // With neither permission granted, start(true) leaves the controller stopped.
        ActionController.i().start(true);
        assertFalse(ActionController.i().isRunning());

        TestEnv.grantOverlay();
        ActionController.i().start(true);
        assertFalse(ActionController.i().isRunning());
        // The overlay permission alone still leaves the start conditions unmet; the accessibility
        // service is needed as well.
        assertFalse(ServerManager.hasStartConditions());

        TestEnv.enableAccessibilityService();
        assertTrue(ServerManager.hasStartConditions());
    }

    @Test
    public void cacheReaderCountsAPackageReportedAgainOnceAndLeavesOutEmptyCaches() {
        CacheReader reader = new CacheReader(new Handler(Looper.getMainLooper()));
        // The true flag marks com.example.s as a system app, which keeps it out of
        // getCachedUserApps.
        reader.add(new CacheReader.CacheInfo("com.example.a", 5000));
        reader.add(new CacheReader.CacheInfo("com.example.s", 2000, true));
        reader.add(new CacheReader.CacheInfo("com.example.a", 3000));
        reader.add(new CacheReader.CacheInfo("com.example.z", 0));

        // The second report for com.example.a (3000) replaces its first (5000), so the total is
        // 3000 + 2000 = 5000. com.example.z adds nothing.
        assertEquals(5000, reader.getTotalCache());
        // All three distinct packages count as apps, including com.example.z with a size of 0.
        assertEquals(3, reader.getAppCount());
        assertEquals(Collections.singletonList("com.example.a"), reader.getCachedUserApps());
        // com.example.z's empty cache keeps it out of the cached lists; the others appear in the
        // order they were first reported.
        assertEquals(Arrays.asList("com.example.a", "com.example.s"), reader.getCachedApps());

        // Reporting com.example.a again with 0 removes its 3000 bytes, which leaves only
        // com.example.s's 2000.
        reader.add(new CacheReader.CacheInfo("com.example.a", 0));
        assertEquals(2000, reader.getTotalCache());
        assertTrue(reader.getCachedUserApps().isEmpty());

        // A read after clear lists each package once.
        reader.clear();
        reader.add(new CacheReader.CacheInfo("com.example.s", 2000, true));
        assertEquals(Collections.singletonList("com.example.s"), reader.getCachedApps());
    }

    @Test
    public void systemUtilSplitsUserAndSystemApps() {
        TestEnv.install("com.example.user", "User", false, 0);
        TestEnv.install("com.example.system", "System", true, 0);
        TestEnv.install("com.android.systemui", "System UI", true, 0);
        TestEnv.install("com.example.launcher", "Launcher", true, 0);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "Home";
        // Registers com.example.launcher as the package that answers the HOME intent.
        Shadows.shadowOf(App.getContext().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // Installed, but with nothing to launch.
        Shadows.shadowOf(App.getContext().getPackageManager()).addPackage("com.example.service");

        assertEquals(Collections.singletonList("com.example.user"), SystemUtil.getUserApps(App.getContext(), true));
        // System apps do not need a launcher activity. The list leaves out com.android.systemui
        // and the HOME package.
        assertEquals(Collections.singletonList("com.example.system"), SystemUtil.getSystemApps(App.getContext(), true));
        // User apps are listed before system apps; passing false as the second argument drops the
        // system apps.
        assertEquals(Arrays.asList("com.example.user", "com.example.system"),
                SystemUtil.getInstalledApps(App.getContext(), true, true));
        assertEquals(Collections.singletonList("com.example.user"),
                SystemUtil.getInstalledApps(App.getContext(), false, true));
    }
}
