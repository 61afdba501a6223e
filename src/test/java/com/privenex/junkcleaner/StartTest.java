/*
 * Boots the main activity under Robolectric on a faked device with three user apps, one of them
 * whitelisted, then prints and checks what the main screen shows: the action-bar title, the row
 * labels of both lists, free storage and memory use. TestEnv seeds the package manager, the
 * whitelist and the memory and storage figures before the activity is built, because the screen
 * reads them as it starts. The test then waits for both lists to fill and forces a layout, so that
 * the RecyclerViews have child rows to read.
 */
package com.privenex.junkcleaner;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does and prints what its main screen shows: the README's start
 * command (mvn -q test -Dtest=StartTest).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
    }

    @Test
    public void mainScreenShowsTheAppsAndTheWhitelist() {
        TestEnv.install("com.example.mail", "Mail", false, 0);
        TestEnv.install("com.example.maps", "Maps", false, 0);
        TestEnv.install("com.example.notes", "Notes", false, 0);
        TestEnv.whitelist("com.example.notes");
        // 4096 MB total and 1024 MB free means 3072 of 4096 MB are used, which is the "75%"
        // checked below. 250 free blocks of 4 KiB are 1,024,000 bytes, shown as "1.02 MB".
        TestEnv.setDevice(4096, 1024, 1000, 250);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        RecyclerView whitelist = activity.findViewById(R.id.list);
        RecyclerView installed = activity.findViewById(R.id.installed_apps_list);
        // Three apps are installed, but only two rows are expected in the list of apps to clean,
        // because the whitelisted Notes is left out of it.
        TestEnv.waitFor(() -> whitelist.getAdapter().getItemCount() == 1 && installed.getAdapter().getItemCount() == 2);
        // rows() reads child views, and a RecyclerView has none until it has been measured and
        // laid out.
        TestEnv.layout(activity);

        String title = activity.getSupportActionBar().getTitle().toString();
        List<String> whitelistRows = rows(whitelist);
        List<String> installedRows = rows(installed);
        String storage = ((TextView) activity.findViewById(R.id.free_cache_label)).getText() + ": "
                + ((TextView) activity.findViewById(R.id.free_cache)).getText();
        String arc = activity.findViewById(R.id.ram_progress).getContentDescription().toString();
        System.out.println("Title: " + title);
        System.out.println("Whitelist: " + whitelistRows);
        System.out.println("Apps to clean: " + installedRows);
        System.out.println(storage);
        System.out.println("Memory used: " + arc);

        assertEquals("Junk Cleaner", title);
        List<String> expectedWhitelist = new ArrayList<>();
        expectedWhitelist.add("Notes");
        assertEquals(expectedWhitelist, whitelistRows);
        assertEquals(2, installedRows.size());
        // Android 8 and later give no app's cache size.
        assertEquals(View.GONE, installed.getChildAt(0).findViewById(R.id.size).getVisibility());
        assertEquals("Free storage: 1.02 MB", storage);
        assertEquals("75%", arc);
        // Destroying the activity ends its lifecycle before the next test, which TestEnv.reset
        // then starts from fresh singletons.
        controller.pause().stop().destroy();
    }

    /**
     * Reads the laid-out child views rather than the adapter's items, so only the rows that fit on
     * screen are returned, and none at all before a layout.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return rows;
    }
}
