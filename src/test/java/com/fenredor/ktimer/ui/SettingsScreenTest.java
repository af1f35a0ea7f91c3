/*
 * Checks the settings and display-mode screens end to end under Robolectric with native graphics.
 * The settings test starts the timer activity, follows the settings menu item to ActPrefs, then
 * taps preference rows and picks dialog entries through small helpers, asserting summaries,
 * enabled states and stored values. It also compares bitmaps of the timer's views taken before and
 * after a colour change, so it keeps the timer activity paused, not finished, while ActPrefs is in
 * front. The display test drives the mode dialog and checks the wake lock and the keep-screen-on
 * flag against whether a timer is busy. Each test begins by destroying the shared idle task queue.
 */
package com.fenredor.ktimer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.fenredor.base.IdleTaskQueue;
import com.fenredor.ktimer.KTimerApp;
import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimerDial;
import com.fenredor.ktimer.db.DbTimesContentProvider;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Native graphics mode makes draw render real pixels, which the bitmap comparisons in the settings
 * test need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {

    @Before
    public void resetQueue() {
        // Drops tasks left in the static idle task queue so they cannot run inside this test's
        // activities.
        IdleTaskQueue.getInstance().destroy();
    }

    /**
     * Alternates 40 ms of wall time with 100 ms of looper time over 20 rounds, about 0.8 s real
     * and 2 s of looper time, so background work and the tasks it posts both finish.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Draws the view into an ARGB_8888 bitmap of its current size, so the view must already be
     * laid out with a non-zero size.
     */
    private static Bitmap snap(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The display mode list inside the latest dialog. */
    private static ListView modeList(View v) {
        // Searches depth-first: the view itself if it is a ListView, otherwise the first ListView
        // among its children in order, or null.
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = modeList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the preference row with this key, as a tap on the settings list does. */
    private static void tap(ActPrefs p, String key) {
        // Every adapter row is a preference in screen order; a key that matches no row clicks
        // nothing, and the idle still runs.
        ListView list = p.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list preference and picks entry `which` in its dialog. */
    private static void pick(ActPrefs p, String key, int which) {
        tap(p, key);
        // The list preference's dialog is the latest dialog shown; which is a zero-based entry
        // index.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTone(ActPrefs p, Uri uri) {
        // The tone row starts the ringtone picker for a result rather than opening a dialog.
        tap(p, "prf_6");
        Intent picker = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // -1 is RESULT_OK; the picked URI, or null for silent, comes back in
        // EXTRA_RINGTONE_PICKED_URI.
        shadowOf(p).receiveResult(picker, -1, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
    }

    /** Settings from the menu, summaries, enabled boxes, and live re-colouring of dial, spans and list. */
    @Test
    @Config(qualifiers = "w800dp-h600dp-land")
    public void settingsFromMenuUpdateSummariesAndRecolourAtOnce() throws Exception {
        // One saved time of 240 named Tea gives the list a row with a known duration, whose colour
        // is checked later.
        Context ctx = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put("name", "Tea");
        row.put("duration", 240);
        ctx.getContentResolver().insert(DbTimesContentProvider.CONTENT_URI, row);
        ActivityController<ActTimer> timer = Robolectric.buildActivity(ActTimer.class).setup();
        ActTimer act = timer.get();
        settle();
        shadowOf(act).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(act).getNextStartedActivity();
        // Pausing rather than finishing keeps the timer activity and its views alive, so they can
        // still be drawn and compared while ActPrefs is in front.
        timer.pause();
        Uri alarm = Settings.System.DEFAULT_ALARM_ALERT_URI; // a device has a default alarm tone
        // Gives ShadowMediaPlayer a 1000 ms entry for the default alarm URI, so the ringtone for
        // it is treated as playable.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, alarm), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActPrefs p = Robolectric.buildActivity(ActPrefs.class, intent).setup().get();
        timer.stop();
        PreferenceScreen screen = p.getPreferenceScreen();
        assertEquals("2 minutes", screen.findPreference("prf_5").getSummary());
        assertEquals("Themed disc", screen.findPreference("prf_1").getSummary());
        assertEquals("Colourful", screen.findPreference("prf_2").getSummary());
        assertEquals(RingtoneManager.getRingtone(p, alarm).getTitle(p), screen.findPreference("prf_6").getSummary()); // "Default (...)"

        // alarm time off disables the tone, sound-in-silent-mode and vibrate; 10 s enables them again
        pick(p, "prf_5", 0);
        // In the prf_5 list, entry 0 is Off and entry 1 is 10 seconds.
        assertEquals("Off", screen.findPreference("prf_5").getSummary());
        for (String key : new String[] {"prf_6", "prf_14", "prf_25"}) {
            assertFalse(key, screen.findPreference(key).isEnabled());
        }
        pick(p, "prf_5", 1);
        assertEquals("10 seconds", screen.findPreference("prf_5").getSummary());
        for (String key : new String[] {"prf_6", "prf_14", "prf_25"}) {
            assertTrue(key, screen.findPreference(key).isEnabled());
        }

        // tone summary: silent, the tone's name, or not available
        pickTone(p, null);
        // A null picked URI is shown as Silent.
        assertEquals("Silent", screen.findPreference("prf_6").getSummary());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Only media/7 gets media info, so that tone has a title while media/8 has none and shows
        // Not available.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        pickTone(p, tone);
        assertEquals(RingtoneManager.getRingtone(p, tone).getTitle(p), screen.findPreference("prf_6").getSummary());
        pickTone(p, Uri.parse("content://media/internal/audio/media/8"));
        assertEquals("Not available", screen.findPreference("prf_6").getSummary());

        // a new colour scheme re-colours the dial, the span selector and the list at once
        View dial = act.findViewById(R.id.timer_dial), spans = act.findViewById(R.id.timer_spans);
        // These snapshots are taken before the change, while ActPrefs is in front, so a difference
        // shows the views were recoloured at once.
        Bitmap dial0 = snap(dial), spans0 = snap(spans);
        pick(p, "prf_2", 1);
        assertEquals("Dark colours", screen.findPreference("prf_2").getSummary());
        assertFalse(dial0.sameAs(snap(dial)));
        assertFalse(spans0.sameAs(snap(spans)));
        // The list row is read only after the timer activity is restarted and settled, so its row
        // views exist.
        timer.restart().start().resume();
        settle();
        ThemePalette palette = (ThemePalette) ((KTimerApp) act.getApplication()).getPrefs().getThemeSettings();
        View rowView = (View) ((ListView) act.findViewById(android.R.id.list)).getChildAt(0)
                .findViewById(R.id.col_duration).getParent();
        // The row's background must be the palette's first colour for the dial index of 240000 ms,
        // the Tea row's 240 scaled to milliseconds.
        assertEquals(palette.computeFirst(TimerDial.indexFor(240000L)), ((ColorDrawable) rowView.getBackground()).getColor());

        // the plain disc background tints the dial's edge markers with the edge marker colour
        pick(p, "prf_1", 1);
        assertEquals("Plain disc", screen.findPreference("prf_1").getSummary());
        settle();
        // discDrawer is private in TimerRenderer, so it is read by reflection to reach the marker
        // paint.
        Field disc = TimerRenderer.class.getDeclaredField("discDrawer");
        disc.setAccessible(true);
        Paint marker = ((DiscDrawer) disc.get(((VwAnalogTimer) dial).getTvDrawer())).markerPaint;
        assertEquals(ctx.getResources().getColor(R.color.edgemarkers), marker.getColor());

        // without a vibrator the vibrate box is unchecked and disabled
        ActivityController<ActPrefs> plain = Robolectric.buildActivity(ActPrefs.class);
        // The vibrator is turned off before setup, so the preferences are built already knowing
        // there is none.
        shadowOf((Vibrator) plain.get().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        PreferenceScreen noVib = plain.setup().get().getPreferenceScreen();
        assertFalse(noVib.findPreference("prf_25").isEnabled());
        // The default of true means only a stored false passes, not a missing key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("prf_25", true));

        // unchecking mute all lets the next start reach the analytics; checking it again stops them
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(null).getHits();
        // The first tap on prf_22 unchecks it, so a start click yields hits; the second tap checks
        // it again and the list stays empty.
        for (boolean muted : new boolean[] { false, true }) {
            tap(p, "prf_22");
            // Cleared before each click so only hits from that start are counted.
            hits.clear();
            act.findViewById(R.id.timer_btn_start).performClick();
            assertEquals(muted, hits.isEmpty());
        }
    }

    /** Display mode from the menu; a dim wake lock or kept screen while a timer is busy; stored. */
    @Test
    public void displayModeKeepsScreenWhileBusyAndIsStored() throws Exception {
        ActTimer act = Robolectric.buildActivity(ActTimer.class).setup().get();
        settle();
        shadowOf(act).clickMenuItem(R.id.menu_display);
        shadowOf(Looper.getMainLooper()).idle();
        ListView modes = modeList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Before any choice the dialog checks position 2; picking 1 stores the index 1 itself as
        // prf_3.
        assertEquals(2, modes.getCheckedItemPosition());
        shadowOf(modes).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(act).getInt("prf_3", -1));

        act.findViewById(R.id.timer_btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With mode 1 and a running timer, a wake lock is held and the keep-screen-on flag stays
        // clear.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertTrue(lock.isHeld());
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The mask keeps the one flag bit: 0 means not set, keepOn means set.
        assertEquals(0, act.getWindow().getAttributes().flags & keepOn);

        // stay on: the dialog opens again with dim checked; the lock goes, the screen is kept on
        shadowOf(act).clickMenuItem(R.id.menu_display);
        shadowOf(Looper.getMainLooper()).idle();
        modes = modeList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(1, modes.getCheckedItemPosition());
        shadowOf(modes).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Mode 0 releases the same lock object and sets the window flag instead.
        assertFalse(lock.isHeld());
        assertEquals(keepOn, act.getWindow().getAttributes().flags & keepOn);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(act).getInt("prf_3", -1));

        // reset: no longer busy, the screen may turn off
        act.findViewById(R.id.timer_btn_reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The mode is still 0 after reset, so the flag follows the busy state, not the mode alone.
        assertEquals(0, act.getWindow().getAttributes().flags & keepOn);
    }
}
