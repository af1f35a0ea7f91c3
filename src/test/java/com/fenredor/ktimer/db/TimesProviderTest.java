/*
 * Robolectric tests for the times content provider at DbTimesContentProvider.CONTENT_URI, for
 * TimeFormatter's string helpers and for TimeRecorder's counting of uses. setUp closes and clears
 * the DbHelper singleton by reflection, so each test starts on a fresh database, then registers an
 * observer on the table URI that counts change notifications. rows flattens a query into one
 * compact string, so a whole table fits in a single assertion. changesSeen idles the main looper
 * before reading the count, so notifications queued there have been handled.
 */
package com.fenredor.ktimer.db;

import static com.fenredor.ktimer.db.TimeFormatter.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TimesProviderTest {
    private static final Uri TIMES = DbTimesContentProvider.CONTENT_URI;
    private ContentResolver cr;
    /**
     * A one-element array, so the anonymous observer can increment a count that the test reads.
     */
    private final int[] changes = {0};

    @Before
    public void setUp() throws Exception {
        Field f = DbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The existing helper is closed before its reference is dropped.
        if (f.get(null) != null) ((DbHelper) f.get(null)).close();
        f.set(null, null);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // With descendants included, changes made through /times/# are counted as well.
        cr.registerContentObserver(TIMES, true, new ContentObserver(null) {
            @Override public void onChange(boolean self) { changes[0]++; }
        });
    }

    private Uri add(String name, int duration) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("duration", duration);
        return cr.insert(TIMES, v);
    }

    private String rows(Uri uri, String selection) {
        // Sorting by _id gives the rows in insertion order.
        Cursor c = cr.query(uri, new String[]{"name", "duration", "num_uses", "last_used"}, selection, null, "_id");
        String out = "";
        while (c.moveToNext()) {
            // Each row becomes "name duration uses used;" or "never;" depending on whether
            // last_used is above 0.
            out += c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + (c.getLong(3) > 0 ? " used;" : " never;");
        }
        c.close();
        return out;
    }

    private int changesSeen() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return changes[0];
    }

    /** Insert, query, update and delete on /times and /times/#; observers of the table hear each change. */
    @Test
    public void providerCrud() {
        Uri tea = add("Tea", 180);
        Uri egg = add("Egg", 420);
        // On a fresh database the second insert gets id 2.
        assertEquals(TIMES + "/2", egg.toString());
        assertEquals("Tea 180 0 never;Egg 420 0 never;", rows(TIMES, null));
        assertEquals("Egg 420 0 never;", rows(egg, null));
        ContentValues v = new ContentValues();
        v.put("duration", 200);
        // The selection applies on top of the row id; "Egg" does not match row 1, so nothing is
        // updated.
        assertEquals(0, cr.update(tea, v, "name=?", new String[]{"Egg"}));
        assertEquals(1, cr.update(tea, v, null, null));
        assertEquals(0, cr.delete(egg, "name='Tea'", null));
        assertEquals(1, cr.delete(egg, null, null));
        add("Tea", 60); // an existing name replaces its row
        assertEquals("Tea 60 0 never;", rows(TIMES, null));
        assertEquals(1, cr.delete(TIMES, "duration=60", null));
        // Eight write calls were made, and eight notifications arrived.
        assertEquals(8, changesSeen());
    }

    /** Provider rules: a column outside the table gives null; unknown and non-numeric uris are refused. */
    @Test
    public void providerRefusals() {
        Uri tea = add("Tea", 180);
        // Asking for a column the table lacks makes the query return null.
        assertNull(cr.query(TIMES, new String[]{"name", "secret"}, null, null, null));
        Uri other = Uri.parse("content://com.fenredor.ktimer/other");
        assertNull(cr.query(other, null, null, null, null));
        assertNull(cr.insert(other, new ContentValues()));
        // Inserting on a single-row URI is refused as well.
        assertNull(cr.insert(tea, new ContentValues()));
        // The second URI's last segment is not a number, so it is rejected like an unknown path.
        for (Uri bad : new Uri[]{other, Uri.withAppendedPath(TIMES, "1 or 1=1")}) {
            assertThrows(IllegalArgumentException.class, () -> cr.delete(bad, null, null));
            assertThrows(IllegalArgumentException.class, () -> cr.update(bad, new ContentValues(), null, null));
        }
        // After all the refusals the table still holds only the first row.
        assertEquals("Tea 180 0 never;", rows(TIMES, null));
    }

    /** TimeFormatter: m:ss under an hour, hours round partial minutes up; uses over 10000 in K; never used; no name. */
    @Test
    public void formatter() {
        // Arguments are seconds: 3661 is 1 h 1 min 1 s, and the partial minute rounds up to 1h02;
        // 7170 is 1 h 59 min 30 s, which becomes 2h00.
        assertEquals("0:05 59:59 1h00 1h02 2h00 ?", formatDuration(5) + " " + formatDuration(3599) + " " + formatDuration(3600) + " "
                + formatDuration(3661) + " " + formatDuration(7170) + " " + formatDuration(null));
        // 10000 is still written out; 12345 shows as 12K.
        assertEquals("10000 12K ?", formatUses(10000) + " " + formatUses(12345) + " " + formatUses(null));
        assertEquals("<never used> ?", formatLastUsed(-1L) + " " + formatLastUsed(null));
        // Zero is a real time, not the never-used marker.
        assertNotEquals("<never used>", formatLastUsed(0L));
        assertEquals("<no name> <no name> Tea", formatName(" ") + " " + formatName(null) + " " + formatName("Tea"));
    }

    /**
     * After TimeRecorder returns, this queues a marker on AsyncTask.SERIAL_EXECUTOR and waits up
     * to 5 s for it; that executor runs one task at a time, so anything queued there earlier has
     * finished by then.
     */
    private String record(String name, int seconds) throws InterruptedException {
        TimeRecorder.record(DbHelper.getInstance(RuntimeEnvironment.getApplication()), name, seconds);
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return rows(TIMES, null);
    }

    /** TimeRecorder: a named use counts on its named row, else on the unnamed row of that duration, or a new one; the list hears of each. */
    @Test
    public void recorder() throws Exception {
        add("Tea", 180);
        // The name is trimmed before matching, so " Tea " counts on the Tea row.
        assertEquals("Tea 180 1 used;", record(" Tea ", 180));
        // With no name there is no unnamed 90 s row yet, so a new one is made.
        assertEquals("Tea 180 1 used;null 90 1 used;", record(null, 90));
        // A blank name is treated as no name and counts on that unnamed row.
        assertEquals("Tea 180 1 used;null 90 2 used;", record("  ", 90));
        // "Egg" has no row, so the use goes to the unnamed row of the same duration instead of
        // making a new one.
        assertEquals("Tea 180 1 used;null 90 3 used;", record("Egg", 90));
        // A named row takes the use even when the recorded seconds differ; its 180 stays.
        assertEquals("Tea 180 2 used;null 90 3 used;", record("Tea", 90));
        // One insert plus five recordings gives six notifications.
        assertEquals(6, changesSeen());
    }
}
