/*
 * Drives MainActivity and its MainFragment under Robolectric as a user would. It covers the cache
 * read that fills the apps-to-clean list, the user and system switches with the pro purchase
 * check, the add dialog, and long-press context menus on both lists. setUp installs three user
 * apps and one system app with cache sizes and whitelists Notes before any activity exists. Each
 * test then calls open(), which builds the activity, waits for both lists and lays them out.
 * tearDown destroys the activity that open() stored, so every test has to call open().
 */
package com.privenex.junkcleaner.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.billing.BillingStore;
import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.MainActivity;
import com.privenex.junkcleaner.R;
import com.privenex.junkcleaner.TestEnv;
import com.privenex.junkcleaner.db.ExceptionAppDB;
import com.privenex.junkcleaner.logic.CacheReader;
import com.privenex.junkcleaner.logic.ReadCacheTask;
import com.privenex.junkcleaner.pro.Upgrader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen as a user works it: the lists, the switches with the pro gate, and adding to
 * and removing from the whitelist.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by open() and used by tearDown to destroy the activity.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private MainFragment mFragment;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        // These cache sizes feed the read in the first test; Notes's 50000 never shows, because
        // Notes is whitelisted.
        TestEnv.install("com.example.zeta", "Zeta", false, 30000);
        TestEnv.install("com.example.alpha", "Alpha", false, 80000);
        TestEnv.install("com.example.notes", "Notes", false, 50000);
        TestEnv.install("com.example.core", "Core", true, 40000);
        TestEnv.whitelist("com.example.notes");
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void cacheReadBelowAndroid8ShowsTheAppsLargestFirst() {
        open();
        final List<Float> progress = new ArrayList<>();
        final CacheReader[] completed = new CacheReader[1];
        // A separate ReadCacheTask whose listener records progress and the finished reader, and
        // also passes each call on to the fragment so the screen updates as a real read would.
        ReadCacheTask task = new ReadCacheTask(new Handler(Looper.getMainLooper()));
        task.setListener(new ReadCacheTask.Listener() {
            @Override
            public void onReadCacheProgress(float p, CacheReader.CacheInfo item, CacheReader reader) {
                progress.add(p);
                mFragment.onReadCacheProgress(p, item, reader);
            }

            @Override
            public void onReadCacheCompleted(CacheReader reader) {
                completed[0] = reader;
                mFragment.onReadCacheCompleted(reader);
            }

            @Override
            public void onReadCachePreStart(int total) {
                mFragment.onReadCachePreStart(total);
            }
        });
        task.enableUserApps(true);
        task.enableSystemApps(true);
        // With Notes ignored, three packages are read, so progress reports 1/3, 2/3 and 1.
        task.ignoreApp("com.example.notes");
        task.execute();
        TestEnv.waitFor(() -> completed[0] != null);

        // Each size loses 12 KiB: 80000, 40000 and 30000 become 67712, 27712 and 17712.
        CacheReader reader = completed[0];
        // The total is 67712 + 27712 + 17712 = 113136 bytes, which the screen shows as "113 kB".
        assertEquals(67712 + 27712 + 17712, reader.getTotalCache());
        // sorted() orders the packages descending (zeta before alpha), so the check does not
        // depend on the order in which they were read.
        assertEquals(Arrays.asList("com.example.zeta", "com.example.alpha"), sorted(reader.getCachedUserApps()));
        assertEquals(Arrays.asList("com.example.core"), reader.getCachedSystemApps());
        assertEquals(Arrays.asList(1 / 3f, 2 / 3f, 1f), progress);
        assertEquals("113 kB", text(R.id.free_cache));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < mFragment.mInstalledAppsAdapter.getItemCount(); i++) {
            CacheReader.CacheInfo info = mFragment.mInstalledAppsAdapter.getItem(i);
            rows.add(info.packagename + " " + info.size);
        }
        // The adapter lists the apps by size, largest first, and includes the system app Core.
        assertEquals(Arrays.asList("com.example.alpha 67712", "com.example.core 27712", "com.example.zeta 17712"), rows);
    }

    @Test
    public void userSwitchStoresTheSettingAndReadsTheListAgain() {
        open();
        // New is installed after the first read, so it can only appear once the click makes the
        // list be read again.
        TestEnv.install("com.example.new", "New", false, 0);
        ((SwitchCompat) mActivity.findViewById(R.id.user_apps)).performClick();
        TestEnv.waitFor(() -> installedPackages().contains("com.example.new"));
        // The click turns the stored user-apps setting off.
        assertFalse(App.settings().getCleanUserApps());
    }

    @Test
    public void systemSwitchWithoutProAsksForTheUpgrade() {
        open();
        SwitchCompat system = mActivity.findViewById(R.id.system_apps);
        system.performClick();
        // Idling lets the click's handling show the pro dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.pro_proFeatureDialog_proFeatureMsg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the purchase, which fails under the test, so a failure toast
        // follows and the user stays non-pro.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mActivity.getString(R.string.pro_purchaseFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(App.isPro());
        // Both the switch and the stored setting stay off after the failed purchase.
        assertFalse(system.isChecked());
        assertFalse(App.settings().getCleanSystemApps());
    }

    @Test
    public void systemSwitchWithProListsTheSystemApps() {
        // The purchase has to be set before open(), because the title is read when the activity
        // starts.
        BillingStore.setPurchasedForTest(Upgrader.PRODUCT_PRO, true);
        open();
        assertEquals("Junk Cleaner Pro", mActivity.getSupportActionBar().getTitle());
        ((SwitchCompat) mActivity.findViewById(R.id.system_apps)).performClick();
        TestEnv.waitFor(() -> installedPackages().contains("com.example.core"));
        assertTrue(App.settings().getCleanSystemApps());
    }

    @Test
    public void addButtonWhitelistsTheCheckedApps() {
        open();
        mActivity.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = findListView(dialog.getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((com.privenex.junkcleaner.ui.listDialog.Entry) list.getAdapter().getItem(i)).getTitle());
        }
        // A disabled "User apps" header is followed by the user apps in name order (Alpha before
        // Zeta) and then the system apps. Notes is missing because it is already whitelisted.
        assertEquals(Arrays.asList("User apps", "Alpha", "Zeta", "System apps", "Core"), titles);
        assertFalse(list.getAdapter().isEnabled(0));

        // Positions 1 and 4 are Alpha and Core; the positive button whitelists both, so the
        // whitelist grows from 1 to 3.
        list.setItemChecked(1, true);
        list.setItemChecked(4, true);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> mFragment.mAdapter.getItemCount() == 3);
        assertTrue(ExceptionAppDB.exists("com.example.alpha") && ExceptionAppDB.exists("com.example.core"));
        // Alpha leaves the apps-to-clean list once it is whitelisted.
        TestEnv.waitFor(() -> !installedPackages().contains("com.example.alpha"));
    }

    @Test
    public void longPressOnAnInstalledAppWhitelistsIt() {
        open();
        View row = rowOf(R.id.installed_apps_list, "Alpha");
        // The menu has to offer exactly the add item, which clickContextItem checks before
        // clicking it.
        clickContextItem(row, R.id.action_add_exception);
        assertTrue(ExceptionAppDB.exists("com.example.alpha"));
        TestEnv.waitFor(() -> mFragment.mAdapter.getItemCount() == 2 && !installedPackages().contains("com.example.alpha"));

        // Offered no more for an app that is already whitelisted.
        TestEnv.layout(mActivity);
        // The row is fetched again after the relayout, because the list changed when Alpha left
        // it.
        row = rowOf(R.id.installed_apps_list, "Zeta");
        // Zeta is whitelisted directly in the database, behind the screen's back, so the check
        // covers a row that still shows it.
        TestEnv.whitelist("com.example.zeta");
        row.performLongClick();
        assertTrue(visibleMenuItems().isEmpty());
    }

    @Test
    public void longPressOnAWhitelistedAppRemovesIt() {
        open();
        // Removing Notes empties the whitelist and puts Notes back among the apps to clean.
        clickContextItem(rowOf(R.id.list, "Notes"), R.id.action_remove_exception);
        TestEnv.waitFor(() -> mFragment.mAdapter.getItemCount() == 0 && installedPackages().contains("com.example.notes"));
        assertFalse(ExceptionAppDB.exists("com.example.notes"));
    }

    @Test
    public void cacheListPutsCachesPastTwoGigabytesFirst() {
        open();
        CacheReader reader = new CacheReader(new Handler(Looper.getMainLooper()));
        reader.add(new CacheReader.CacheInfo("com.example.zeta", 1024));
        // 3L << 30 is 3,221,225,472 bytes, above the int maximum of 2,147,483,647, and it must
        // still sort before the 1024-byte cache.
        reader.add(new CacheReader.CacheInfo("com.example.alpha", 3L << 30));
        mFragment.onReadCacheCompleted(reader);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.example.alpha", "com.example.zeta"), installedPackages());
    }

    @Test
    public void cacheListKeepsAListHandedAgainAndEmptiesForNone() {
        open();
        List<CacheReader.CacheInfo> data = new ArrayList<>(Arrays.asList(
                new CacheReader.CacheInfo("com.example.alpha", 1), new CacheReader.CacheInfo("com.example.zeta", 2)));
        mFragment.mInstalledAppsAdapter.setData(data);
        // The same list object is handed in twice; the list must still show its two rows.
        mFragment.mInstalledAppsAdapter.setData(data);
        TestEnv.layout(mActivity);
        RecyclerView list = mActivity.findViewById(R.id.installed_apps_list);
        assertEquals(2, list.getChildCount());

        // Passing null clears the list instead of failing.
        mFragment.mInstalledAppsAdapter.setData(null);
        TestEnv.layout(mActivity);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void contextMenusOfRowsWhoseListIsChangingDoNothing() {
        open();
        View row = rowOf(R.id.installed_apps_list, "Alpha");
        // While this notifyDataSetChanged is pending and no layout has run, a long press on the
        // row offers no menu items.
        mFragment.mInstalledAppsAdapter.notifyDataSetChanged();
        row.performLongClick();
        assertTrue(visibleMenuItems().isEmpty());

        // This time the menu opens first and the list changes before the item is clicked; the
        // click must then leave the whitelist as it was.
        clickContextItemAfter(rowOf(R.id.installed_apps_list, "Alpha"),
                () -> mFragment.mInstalledAppsAdapter.notifyDataSetChanged());
        assertFalse(ExceptionAppDB.exists("com.example.alpha"));
        clickContextItemAfter(rowOf(R.id.list, "Notes"), () -> mFragment.mAdapter.notifyDataSetChanged());
        assertTrue(ExceptionAppDB.exists("com.example.notes"));
    }

    private void open() {
        mController = Robolectric.buildActivity(MainActivity.class).setup().visible();
        mActivity = mController.get();
        // The fragment is looked up in android.R.id.content, where MainActivity places it.
        mFragment = (MainFragment) mActivity.getFragmentManager().findFragmentById(android.R.id.content);
        // The whitelist starts with Notes alone, and the cache list has to hold at least one app
        // before rows can be looked up.
        TestEnv.waitFor(() -> mFragment.mAdapter.getItemCount() == 1 && mFragment.mInstalledAppsAdapter.getItemCount() > 0);
        TestEnv.layout(mActivity);
    }

    private List<String> installedPackages() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < mFragment.mInstalledAppsAdapter.getItemCount(); i++) {
            out.add(mFragment.mInstalledAppsAdapter.getItem(i).packagename);
        }
        return out;
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Only rows laid out on screen can be found; a missing label fails the test with its name in
     * the message.
     */
    private View rowOf(int listId, String label) {
        RecyclerView list = mActivity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Long-press, then the item in the context menu that opens. */
    private void clickContextItem(View row, int itemId) {
        // Before clicking, checks that the menu shows exactly one item, the add or remove label
        // that matches itemId.
        clickContextItemAfter(row, () -> assertEquals(Arrays.asList(mActivity.getString(itemId == R.id.action_add_exception
                ? R.string.action_add_exception : R.string.action_remove_exception)), visibleMenuItems()));
    }

    /** Long-press, then the menu's first item once the given step has run. */
    private void clickContextItemAfter(View row, Runnable step) {
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu's ListView is taken before the step runs, so the step's changes happen while
        // the menu is open.
        ListView menu = findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        step.run();
        // Always clicks position 0, whatever the menu holds.
        shadowOf(menu).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> visibleMenuItems() {
        // Idling first lets a menu posted by the long press show before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ListView menu = findListView(dialog.getWindow().getDecorView());
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                out.add(menu.getAdapter().getItem(i).toString());
            }
            // The dialog is dismissed, so a later call does not count its items again.
            dialog.dismiss();
        }
        return out;
    }

    /**
     * Searches depth-first and returns the first ListView found, or null when the tree holds none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> sorted(List<String> list) {
        List<String> out = new ArrayList<>(list);
        // Copies the list and sorts the copy in descending order, leaving the caller's list
        // untouched.
        out.sort((a, b) -> b.compareTo(a));
        return out;
    }
}
