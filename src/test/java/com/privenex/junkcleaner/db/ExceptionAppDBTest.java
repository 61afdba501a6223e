/*
 * Checks the whitelist table through ExceptionAppDB's static methods: how duplicate adds are
 * handled, lookups by id and by package, closing of cursors, and the four ways to delete. After
 * TestEnv.reset provides a fresh default bus, the test instance subscribes to it and counts every
 * ExceptionListChangedEvent in mEvents. Each test can then assert how many changes the table
 * announced.
 */
package com.privenex.junkcleaner.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privenex.junkcleaner.TestEnv;
import com.privenex.junkcleaner.events.ExceptionListChangedEvent;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

/**
 * The whitelist table's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionAppDBTest {
    /**
     * EventBus 2 calls onEvent on the posting thread, so this count is already current when add or
     * delete returns.
     */
    private int mEvents;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        // Registration has to come after reset, because reset discards the bus that was registered
        // with before.
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus finds this handler by its public onEvent name and its event type.
     */
    public void onEvent(ExceptionListChangedEvent event) {
        mEvents++;
    }

    @Test
    public void addSkipsAPackageAlreadyThere() {
        AppEntity first = new AppEntity("com.example.a");
        ExceptionAppDB.add(first);
        AppEntity again = new AppEntity("com.example.a");
        ExceptionAppDB.add(again);

        assertEquals(1, ExceptionAppDB.getCount());
        // Only the first add is announced; the skipped duplicate posts no event.
        assertEquals(1, mEvents);
        // A skipped duplicate keeps id 0, while an inserted entity receives its row id, as
        // first.getId() shows on the next line.
        assertEquals(0, again.getId());
        assertEquals("com.example.a", ExceptionAppDB.getOne(first.getId()).getPackage());
    }

    @Test
    public void lookupsFindByIdAndPackage() {
        ExceptionAppDB.add(new AppEntity("com.example.a"));
        AppEntity b = new AppEntity("com.example.b");
        ExceptionAppDB.add(b);

        assertEquals(b.getId(), ExceptionAppDB.getOneByPackage("com.example.b").getId());
        // A null package returns null rather than failing.
        assertNull(ExceptionAppDB.getOneByPackage(null));
        assertNull(ExceptionAppDB.getOneByPackage("com.example.c"));
        // b was added last, so b's id plus 1 matches no row.
        assertNull(ExceptionAppDB.getOne(b.getId() + 1));
        assertTrue(ExceptionAppDB.exists("com.example.a"));
        assertFalse(ExceptionAppDB.exists("com.example.c"));
    }

    @Test
    public void lookupsCloseTheirCursors() {
        ExceptionAppDB.add(new AppEntity("com.example.a"));
        // Resetting the guard first means only cursors leaked by the lookups below are counted.
        ShadowCloseGuard.reset();

        ExceptionAppDB.getOne(ExceptionAppDB.getOneByPackage("com.example.a").getId());
        ExceptionAppDB.getAll();
        assertEquals(0, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void deletesRemoveTheirRowsAndAllButDeleteByPackageTellListeners() {
        AppEntity a = new AppEntity("com.example.a");
        AppEntity b = new AppEntity("com.example.b");
        AppEntity c = new AppEntity("com.example.c");
        ExceptionAppDB.add(a);
        ExceptionAppDB.add(b);
        ExceptionAppDB.add(c);
        ExceptionAppDB.add(new AppEntity("com.example.d"));
        // Counting starts after the four adds, so only deletes are counted from here on.
        mEvents = 0;

        ExceptionAppDB.delete("com.example.a");
        // Deleting by package posts no event, and deleting an unknown package is not an error.
        ExceptionAppDB.delete("com.example.unknown");
        assertFalse(ExceptionAppDB.exists("com.example.a"));
        assertEquals(0, mEvents);

        // By entity only the id counts.
        b.setPackage("com.example.c");
        // b's id still points to b's row, so b is removed even though its package now reads
        // com.example.c.
        ExceptionAppDB.delete(b);
        assertFalse(ExceptionAppDB.exists("com.example.b"));
        assertTrue(ExceptionAppDB.exists("com.example.c"));

        ExceptionAppDB.delete(c.getId());
        assertFalse(ExceptionAppDB.exists("com.example.c"));
        assertEquals(1, ExceptionAppDB.getCount());

        ExceptionAppDB.deleteAll();
        assertEquals(0, ExceptionAppDB.getAll().size());
        // Three events: one each for delete by entity, delete by id and deleteAll. The two deletes
        // by package added none.
        assertEquals(3, mEvents);
    }
}
