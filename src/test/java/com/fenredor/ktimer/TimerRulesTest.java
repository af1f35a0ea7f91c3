/*
 * Robolectric tests that drive the app's TimerController through configure, start, pause, finish,
 * reset and alarm dismissal, and check both its state and the exact order of the events it
 * publishes. A recorder listener turns each EventBus event into a "name=payload" string. setUp
 * empties every TimerEvent's listener list and drops the DbHelper singleton, then registers the
 * recorder on all events. Time moves only when advance idles the main looper, so the
 * remaining-time checks are exact to the millisecond. Further tests cover reloading saved
 * settings, TimeRounder's step table, and TimerDial's spans and markers.
 */
package com.fenredor.ktimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenredor.ktimer.db.DbHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Rules under the timer screen: TimerController's states, TimeRounder, TimerDial. */
@RunWith(RobolectricTestRunner.class)
public class TimerRulesTest {
    /**
     * The Robolectric application cast to KTimerApp; its getRepository supplies the controller
     * that setUp hands to every test.
     */
    private final KTimerApp app = (KTimerApp) RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Only the first and third listener arguments are kept, joined by "=", so assertions compare
     * ordered lists of plain strings.
     */
    private final EventBus.TimerEventListener recorder = (e, f, p) -> events.add(e + "=" + p);
    private TimerController c;

    @Before
    public void setUp() {
        // The listener lists are reached by reflection on each enum constant, and enum constants
        // are shared by every test in the JVM, so listeners added by earlier tests would otherwise
        // stay registered.
        for (EventBus.TimerEvent e : EventBus.TimerEvent.values()) ((List<?>) ReflectionHelpers.getField(e, "listeners")).clear();
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null); // fresh starts record their use
        c = app.getRepository();
        c.getEventBus().addListeners(recorder, EventBus.TimerEvent.values(), null);
    }

    /**
     * Runs the main-looper tasks that fall due within ms while moving the shadow clock forward;
     * every elapsed and remaining time below comes from this.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Clears after comparing, so each check sees only the events since the last check or clear.
     */
    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void configureIsAcceptedOnlyWhenReadyOrPausedAndWithinOneMsToFourHours() {
        TimerController.TimerState s = c.getState(0);
        // Zero and 14400001, one millisecond over four hours (14,400,000 ms), are both refused:
        // the duration keeps its 240000 default and no event fires.
        c.configure(0, 0L, false, "x");
        c.configure(0, 14400001L, false, "x");
        assertEquals(240000L, s.getDuration());
        assertEvents();

        c.configure(0, 14400000L, true, "Max");
        assertEquals(14400000L, s.getDuration());
        assertEquals(14400000L, s.getRemainingMillis());
        assertEquals("Max", s.getName());
        // With true as the third argument the last event is STATE_MILLIS_RC; with false, as below,
        // it is STATE_MILLIS.
        assertEvents("EVENT_RESET=null", "STATE_RUNS=false", "STATE_MILLIS_RC=14400000");
        c.configure(0, 1L, false, null);
        assertEvents("EVENT_RESET=null", "STATE_RUNS=false", "STATE_MILLIS=1");

        c.configure(0, 60000L, false, null);
        c.onStart(0);
        events.clear();
        c.configure(0, 5000L, false, null); // running: refused
        assertEquals(60000L, s.getDuration());
        assertTrue(s.isRunning());
        assertEvents();

        advance(10000);
        c.onPause(0);
        c.configure(0, 30000L, false, null); // paused: back to ready with the new full time
        assertTrue(s.isReady());
        // The full 30000 is restored, not the 50000 that was left when paused.
        assertEquals(30000L, s.getRemainingMillis());
    }

    @Test
    public void startPauseResumeKeepTheRemainingTimeAndOnlyFreshStartsCount() {
        TimerController.TimerState s = c.getState(0);
        // The use counter is read first so the checks below are relative to whatever earlier runs
        // left.
        int uses = app.getPrefs().getCounter();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        c.configure(0, 60000L, false, null);
        events.clear();
        c.onStart(0);
        assertTrue(s.isRunning() && s.isActive() && !s.canStart());
        assertEquals(60000L, s.getRemainingMillis());
        assertEvents("EVENT_START=true", "STATE_RUNS=true");
        assertEquals(uses + 1, app.getPrefs().getCounter());
        assertEquals(0, ShadowToast.shownToastCount()); // volume 2 is not low, the alarm is on: no warnings

        advance(15000);
        // 60000 minus 15000 ms of looper time leaves 45000.
        assertEquals(45000L, s.getRemainingMillis());
        c.onPause(0);
        assertTrue(s.isPaused() && s.canStart() && !s.isActive());
        // Pausing publishes the frozen remaining time, and the further 10 s advance leaves it
        // unchanged.
        assertEvents("EVENT_PAUSE=true", "STATE_RUNS=false", "STATE_MILLIS=45000");
        advance(10000);
        assertEquals(45000L, s.getRemainingMillis());

        c.onStart(0); // resume
        c.onStart(0); // already running: nothing
        // Two start calls give only one start/runs pair.
        assertEvents("EVENT_START=true", "STATE_RUNS=true");
        advance(5000);
        assertEquals(40000L, s.getRemainingMillis());
        advance(45000);
        // 40000 minus 45000 gives -5000; advancing the looper alone does not finish the timer
        // here, so the count goes below zero.
        assertEquals(-5000L, s.getRemainingMillis());
        c.onPause(0);
        c.onPause(0); // already paused: nothing
        events.clear();
        advance(5000);

        c.onReset();
        assertTrue(s.isReady());
        assertEquals(60000L, s.getRemainingMillis());
        assertEvents("EVENT_RESET=null");
        c.onStart(0); // a fresh start within 5 minutes of the last counted one
        assertEquals(60000L, s.getRemainingMillis());
        // The counter still shows a single use.
        assertEquals(uses + 1, app.getPrefs().getCounter());
        c.onReset();
        // 300001 ms is one past five minutes (300,000 ms), so the next fresh start counts again.
        advance(300001);
        c.onStart(0);
        assertEquals(uses + 2, app.getPrefs().getCounter());
    }

    @Test
    public void onlyARunningTimerFinishesAndDismissingTheAlarmResetsIt() {
        TimerController.TimerState s = c.getState(0);
        c.configure(0, 60000L, false, null);
        events.clear();
        // onFinish is ignored while ready, and below while paused; only a running timer finishes.
        c.onFinish(0);
        assertTrue(s.isReady());
        c.onStart(0);
        c.onPause(0);
        events.clear();
        c.onFinish(0);
        assertTrue(s.isPaused());
        assertEvents();

        c.onStart(0);
        events.clear();
        c.onFinish(0);
        assertTrue(s.isFinished() && !s.isActive() && !s.canStart());
        assertEquals(0L, s.getRemainingMillis());
        assertEvents("STATE_RUNS=false", "STATE_MILLIS=0", "STATE_SHOW_RING_STOP_BTN=true");
        // Configuring is refused while finished: the duration stays at 60000 and no event fires.
        c.configure(0, 1000L, false, null);
        assertEquals(60000L, s.getDuration());
        assertEvents();

        c.onAlarmDismissed();
        assertTrue(s.isReady());
        assertEquals(60000L, s.getRemainingMillis());
        // Dismissing resets to the full duration and, because a timer had finished, also publishes
        // runs=false and the restored millis.
        assertEvents("EVENT_RESET=null", "STATE_SHOW_RING_STOP_BTN=false", "STATE_RUNS=false", "STATE_MILLIS=60000");
        c.onAlarmDismissed(); // nothing was ringing: no millis
        assertEvents("EVENT_RESET=null", "STATE_SHOW_RING_STOP_BTN=false");
    }

    @Test
    public void savedTimeAndLabelReloadBoundedToOneSecondToFourHours() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        c.configure(0, 90000L, false, "Tea");
        c.getState(0).save();
        // A second controller built on the same app reads back what save wrote.
        TimerController.TimerState s = new TimerController(app, app.getAnalytics()).getState(0);
        assertEquals(90000L, s.getDuration());
        assertEquals(90000L, s.getRemainingMillis());
        assertEquals("Tea", s.getName());
        assertTrue(s.isReady());

        // Writes an out-of-range duration for timer 0 straight into preferences; 500 is below the
        // 1000 ms floor and is raised to it.
        sp.edit().putLong("com.fenredor.ktimer.ti0_m", 500L).commit();
        c.getState(0).save(); // unchanged since the last save: nothing is written
        assertEquals(1000L, new TimerController(app, app.getAnalytics()).getState(0).getDuration());
        sp.edit().putLong("com.fenredor.ktimer.ti0_m", 99999999L).commit();
        // 99999999 is lowered to the four-hour ceiling of 14400000.
        assertEquals(14400000L, new TimerController(app, app.getAnalytics()).getState(0).getDuration());
    }

    @Test
    public void timeRounderRoundsToTheNearestStepForTheSizeButAtLeastTheMinimum() {
        TimeRounder r = TimeRounder.INSTANCE;
        // Zero rounds up to the 1 s minimum; 1500 is halfway and goes up to 2000.
        assertEquals(1000L, r.roundToStep(0L, 1L)); // never 0
        assertEquals(2000L, r.roundToStep(1500L, 1L));
        assertEquals(45000L, r.roundToStep(47000L, 1L)); // from 40 s: 5 s steps
        assertEquals(135000L, r.roundToStep(128000L, 1L)); // from 2 min: 15 s
        assertEquals(450000L, r.roundToStep(436000L, 1L)); // from 7 min: 30 s
        assertEquals(960000L, r.roundToStep(931000L, 1L)); // from 15 min: 1 min
        // 2249999 is 7.49999 steps of 300000 ms, so it rounds down to 7 steps, 2100000.
        assertEquals(2100000L, r.roundToStep(2249999L, 1L)); // from 35 min: 5 min
        assertEquals(6300000L, r.roundToStep(6000000L, 1L)); // from 90 min: 15 min
        // 12000 is 0.2 of a 60000 step, which would round to 0, so the result is lifted to one
        // step, 60000.
        assertEquals(60000L, r.roundToStep(12000L, 60000L)); // the minimum step wins, and never 0
        // With a 5000 step, 12000 is 2.4 steps and rounds to 10000.
        assertEquals(10000L, r.roundToStep(12000L, 5000L));
    }

    @Test
    public void dialSpansIndexForAndMarkers() {
        TimerDial[] spans = TimerDial.getAll(app);
        assertEquals(TimerDial.count(), spans.length);
        // The last span has no next index and the first has no previous one.
        assertEquals(-1, spans[4].nextIndex());
        assertEquals(-1, spans[0].previousIndex());

        assertEquals(0, TimerDial.indexFor(1000L));
        assertEquals(0, TimerDial.indexFor(179999L));
        // 180000 ms (three minutes) is the first value outside span 0.
        assertEquals(1, TimerDial.indexFor(180000L));
        assertEquals(3, TimerDial.indexFor(5400000L));
        assertEquals(4, TimerDial.indexFor(14400000L));
        // Values beyond the last span's start, up to Long.MAX_VALUE, all map to index 4.
        assertEquals(4, TimerDial.indexFor(Long.MAX_VALUE));

        // Span 0's markers are 5 s apart, so m[1] is at 10 s, m[5] at 30 s and m[17] at 90 s.
        TimerDial.Marker[] m = spans[0].getMarkers();
        assertEquals(5000L, m[0].time);
        assertEquals(0, m[0].type);
        assertEquals(1, m[1].type); // 10 s: thick tick
        assertEquals(2, m[5].type); // 30 s: division
        assertEquals(30, m[5].division);
        // 90 s is half of the 3 min dial, half a turn, where the cosine is -1.
        assertEquals(-1.0f, m[17].cosAngle, 1e-6f); // 90 s on a 3 min dial: six o'clock
        for (TimerDial span : spans) {
            TimerDial.Marker[] marks = span.getMarkers();
            // Marker times must rise strictly, which makes the linear scan below give the last
            // marker at or before t.
            for (int i = 1; i < marks.length; i++) assertTrue(marks[i].time > marks[i - 1].time);
            // Sweeps t from 0 to one spacing past the threshold in fifths of a spacing;
            // findMarkerIndex must match the scan, which is 0 when no marker has been reached.
            for (long t = 0; t <= span.thresholdMillis + span.thinSpacing; t += span.thinSpacing / 5) {
                int expected = 0;
                for (int i = 0; i < marks.length; i++) if (marks[i].time <= t) expected = i;
                assertEquals(span.label + " at " + t, expected, TimerDial.findMarkerIndex(marks, t));
            }
        }
    }
}
