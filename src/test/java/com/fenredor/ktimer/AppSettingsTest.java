/*
 * Tests AppSettings, the settings store over the default shared preferences. It covers loading
 * with clamping and legacy theme migration, the static readInt, readLong and readIntOrString
 * helpers, live reload on a changed key with STATE_THEMING posts, and batched writes. An
 * AppSettings built directly holds its batched writes until endBatch; when launched, the timer
 * screen writes the batch on its first display.
 */
package com.fenredor.ktimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.fenredor.base.IdleTaskQueue;
import com.fenredor.ktimer.ui.ActTimer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private KTimerApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        IdleTaskQueue.getInstance().destroy();
        app = (KTimerApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The timer screen loads the store (clamped, legacy theme migrated); the batch is written on first display. */
    @Test
    public void storeLoadsClampsMigratesAndWritesBatchOnFirstDisplay() throws Exception {
        long now = System.currentTimeMillis();
        // Seeds format 3, legacy style 2, prf_5 "9", prf_3 -4 and a prf_7 one day in the future.
        // The expected results are theme 3 and disc 1, as in the migration table, prf_5 clamped to
        // 120000 ms, and a first-use time not later than now.
        prefs.edit().putInt("prf_0", 3).putString("prf_11", "2").putString("prf_5", "9").putInt("prf_3", -4)
                .putLong("prf_7", now + 86400000L).commit();
        Robolectric.buildActivity(ActTimer.class).setup();
        // Real sleeps between the simulated idles give work on other threads time to finish and
        // post back to the main looper before the checks.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AppSettings s = app.getPrefs();
        assertEquals(3, s.getThemeSettings().getFirst());
        assertEquals(1, s.getThemeSettings().getSecond());
        assertEquals(120000L, s.getTimeoutMillis());
        assertEquals(AppSettings.ScreenMode.STAY_ON, s.getScreenMode());
        assertTrue(s.getFirstUseTime() <= System.currentTimeMillis());
        // After the first display the format is stored as 7, and the migrated values are written
        // as strings under prf_1 and prf_2.
        assertEquals(7, prefs.getInt("prf_0", 0));
        assertEquals("1", prefs.getString("prf_1", null));
        assertEquals("3", prefs.getString("prf_2", null));
        assertEquals(s.getFirstUseTime(), prefs.getLong("prf_7", 0));
    }

    /** Reads clamp to their bounds, and a wrong type or an unparsable text falls back to the default, then to min. */
    @Test
    public void readsClampAndFallBack() {
        SharedPreferences p = app.getSharedPreferences("t4", Context.MODE_PRIVATE);
        p.edit().putInt("big", 50).putInt("low", -3).putString("text", "x").putString("nine", "9")
                .putLong("long", 5L).commit();
        // 50 clamps down to 7 and -3 up to 0; the text "x" is the wrong type, so the default 4
        // applies; a missing key takes the default 9, which clamps to 7.
        assertEquals(7, AppSettings.readInt(p, "big", 0, 0, 7));
        assertEquals(0, AppSettings.readInt(p, "low", 4, 0, 7));
        assertEquals(4, AppSettings.readInt(p, "text", 4, 0, 7));
        assertEquals(7, AppSettings.readInt(p, "none", 9, 0, 7));
        // 5 clamps up to 10; "big" holds an int rather than a long, so the default 40 applies and
        // clamps to 30.
        assertEquals(10L, AppSettings.readLong(p, "long", 20L, 10L, 30L));
        assertEquals(30L, AppSettings.readLong(p, "big", 40L, 10L, 30L));
        // "9" parses and clamps to 3; "x" fails to parse, so the default "1" gives 1; when the
        // default "y" also fails, the result is min 2; an int value counts as the wrong type, so
        // the default "1" applies.
        assertEquals(3, AppSettings.readIntOrString(p, "nine", "0", 0, 3));
        assertEquals(1, AppSettings.readIntOrString(p, "text", "1", 0, 3));
        assertEquals(2, AppSettings.readIntOrString(p, "text", "y", 2, 3));
        assertEquals(1, AppSettings.readIntOrString(p, "big", "1", 0, 3));
    }

    /** prf_11 STANDARD / TABLECLOTH / other map to disc and theme; format 0 (fresh) and 7 are not migrated. */
    @Test
    public void legacyThemeMigratesByStyleOnlyForOldFormats() {
        // Each case is {format, legacy style, expected second (disc, prf_1), expected first
        // (theme, prf_2)}. For example, {3, 2, 1, 3} migrates to disc 1 and theme 3, while formats
        // 0 and 7 keep the seeded "0" and "2".
        int[][] cases = {{3, 0, 1, 0}, {3, 2, 1, 3}, {5, 1, 0, 0}, {0, 0, 0, 2}, {7, 2, 0, 2}};
        for (int[] c : cases) {
            prefs.edit().putInt("prf_0", c[0]).putString("prf_11", Integer.toString(c[1]))
                    .putString("prf_1", "0").putString("prf_2", "2").commit();
            AppSettings s = new AppSettings(app);
            String at = "format " + c[0] + " style " + c[1];
            assertEquals(at, c[2], s.getThemeSettings().getSecond());
            assertEquals(at, c[3], s.getThemeSettings().getFirst());
            // endBatch writes format 7 whether or not a migration ran.
            s.endBatch();
            assertEquals(at, 7, prefs.getInt("prf_0", 0));
            assertEquals(at, Integer.toString(c[2]), prefs.getString("prf_1", null));
            assertEquals(at, Integer.toString(c[3]), prefs.getString("prf_2", null));
        }
    }

    /** A changed key is reloaded at once; only disc and theme keys post STATE_THEMING, never the first load. */
    @Test
    public void changedKeyReloadsLiveAndThemeKeysPostTheming() {
        final int[] theming = {0};
        EventBus.TimerEventListener counter = (event, filter, payload) -> theming[0]++;
        // The null filter counts every STATE_THEMING post; the first load and endBatch must leave
        // the count at 0.
        app.getEventBus().addListener(counter, EventBus.TimerEvent.STATE_THEMING, null);
        AppSettings s = new AppSettings(app);
        s.endBatch();
        assertEquals(0, theming[0]);
        prefs.edit().putString("prf_2", "9").commit();
        // The stored "9" reads back as 3 straight after the commit, with no new AppSettings being
        // built.
        assertEquals(3, s.getThemeSettings().getFirst());
        prefs.edit().putString("prf_1", "1").commit();
        assertEquals(1, s.getThemeSettings().getSecond());
        // One post per theme key change: first prf_2, then prf_1.
        assertEquals(2, theming[0]);
        // Non-theme keys and an unknown key, committed together, reload their values without a
        // STATE_THEMING post; for example, prf_5 "1" gives 10000 ms.
        prefs.edit().putString("prf_5", "1").putBoolean("prf_25", false).putBoolean("prf_10", true)
                .putString("other", "x").commit();
        assertEquals(10000L, s.getTimeoutMillis());
        assertFalse(s.isVibrate());
        // An empty tone string gives no URI, yet shouldAlert still holds; "alarm_alert" maps to
        // the system default alarm URI, and any other text is parsed as a URI.
        prefs.edit().putString("prf_6", "").commit();
        assertNull(s.getAlarmUri());
        assertTrue(s.shouldAlert());
        prefs.edit().putString("prf_6", "alarm_alert").commit();
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, s.getAlarmUri());
        prefs.edit().putString("prf_6", "content://media/internal/audio/media/3").commit();
        assertEquals(Uri.parse("content://media/internal/audio/media/3"), s.getAlarmUri());
        assertEquals(2, theming[0]);
    }

    /** Batched setters wait for endBatch; screen mode skips the batch; after endBatch setters write at once. */
    @Test
    public void batchedEditsAreWrittenOnEndBatch() {
        AppSettings s = new AppSettings(app);
        s.setLastLabel("Tea");
        s.incrementCounter();
        // setScreenMode writes at once, so prf_3 already holds 1 while the batched prf_21 and
        // prf_4 are still absent.
        s.setScreenMode(AppSettings.ScreenMode.DIM);
        assertFalse(prefs.contains("prf_21"));
        assertFalse(prefs.contains("prf_4"));
        assertEquals(1, prefs.getInt("prf_3", -1));
        s.endBatch();
        assertEquals("Tea", prefs.getString("prf_21", null));
        assertEquals(1, prefs.getInt("prf_4", 0));
        // Between endBatch and the next beginBatch, setters write straight away.
        s.setRatingShown(true);
        assertTrue(prefs.getBoolean("prf_9", false));
        s.beginBatch();
        s.setAutoDim(true);
        assertFalse(prefs.contains("prf_10"));
        s.endBatch();
        assertTrue(prefs.getBoolean("prf_10", false));
    }
}
