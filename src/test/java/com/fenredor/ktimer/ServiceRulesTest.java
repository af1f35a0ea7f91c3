/*
 * Tests the rules beneath the alarm and the notification. service() builds KTimerSvc with a
 * default tone that is ready 100 ms after it is asked for, ring() runs timer 0 for 1 s and idles
 * 200 ms past its end, and pref() writes a setting and then lets the main looper run. Other tests
 * drive EventBus, TickHandler, IdleTaskQueue and ForegroundNotifier directly, without the service.
 * Static bus listeners, the idle task queue and the database helper singleton are reset before
 * each test.
 */
package com.fenredor.ktimer;

import static com.fenredor.ktimer.EventBus.TimerEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.net.*;
import android.os.*;
import android.preference.*;
import android.provider.*;
import android.telephony.*;
import com.fenredor.base.IdleTaskQueue;
import java.io.*;
import java.time.*;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.*;

/** Rules under the alarm and the notification: KTimerSvc's ringing, TickHandler, EventBus, IdleTaskQueue, ForegroundNotifier. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private TimerController tc;
    private ServiceController<KTimerSvc> sc;

    @Before
    public void resetStatics() {
        for (EventBus.TimerEvent e : EventBus.TimerEvent.values()) ((List<?>) ReflectionHelpers.getField(e, "listeners")).clear();
        IdleTaskQueue.getInstance().destroy();
        ReflectionHelpers.setStaticField(com.fenredor.ktimer.db.DbHelper.class, "instance", null);
        // The controller comes from the app, so the test and the service act on the same timers.
        tc = ((KTimerApp) app).getRepository();
    }

    /** Small steps: idleFor moves the clock before it runs what is due. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < millis; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void pref(String key, Object value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        (value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
        // idle(0) runs whatever the preference change posted before the next step.
        idle(0);
    }

    /** The service; the default alarm tone is ready 100 ms after it is asked for. */
    private void service() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(36000000, 100));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        // The service is only created; tests that need start commands deliver them themselves.
        sc = Robolectric.buildService(KTimerSvc.class).create();
    }

    /** Runs a 1 s timer to its end, plus 200 ms. */
    private void ring() {
        tc.configure(0, 1000, false, null);
        tc.onStart(0);
        idle(1200);
        // The timer expires at 1000 ms; at 1200 ms it must be finished, and the tone, requested at
        // expiry and prepared after 100 ms, is playing by then.
        assertTrue(tc.getState(0).isFinished());
    }

    private boolean playing() {
        // Any player in STARTED counts, because a new player may be created for each ring.
        for (MediaPlayer p : players) if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) return true;
        return false;
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private void call(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    @Test
    public void toneFollowsRingerModeSilentModeBoxToneAndVibrateSettings() {
        service();
        // prf_14 (sound in silent mode) is off; under the normal ringer the tone plays anyway.
        pref("prf_14", false);
        ring(); // ringer normal
        assertTrue(playing() && vibrating());
        tc.onAlarmDismissed();
        assertFalse(playing() || vibrating());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        pref("prf_25", false);
        shadowOf(app).clearNextStartedActivities();
        // With the ringer silent and prf_25 (vibrate) off nothing sounds or vibrates, but the
        // alarm activity is still started.
        ring(); // silent ringer, vibrate off: the alarm still shows
        assertFalse(playing() || vibrating());
        assertNotNull(shadowOf(app).getNextStartedActivity());
        tc.onAlarmDismissed();

        pref("prf_14", true);
        ring(); // sound in silent mode
        assertTrue(playing());
        tc.onAlarmDismissed();

        Uri bad = Uri.parse("content://tones/1");
        // Setting the data source of this URI throws IOException; the service must then play the
        // default alarm registered in service().
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, bad), new IOException("gone"));
        pref("prf_6", bad.toString());
        ring(); // a failing tone falls back to the default alarm
        assertTrue(playing());
        tc.onAlarmDismissed();

        pref("prf_6", "");
        // An empty tone creates no player at all, so the count must stay the same.
        int made = players.size();
        ring(); // tone "silent"
        assertEquals(made, players.size());
        sc.destroy();
    }

    @Test
    public void ringingStopsAfterAlarmTimeOrFiveSecondsInACallAndWaitsForARingingCall() {
        service();
        // With prf_5 "0" nothing plays; the timer is still finished 900 ms after expiry (200 +
        // 700) and ready at 1100 ms, so it resets after 1 s.
        pref("prf_5", "0");
        ring(); // alarm time off: no tone, reset after 1 s
        assertFalse(playing());
        idle(700);
        assertTrue(tc.getState(0).isFinished());
        idle(200);
        assertTrue(tc.getState(0).isReady());

        pref("prf_5", "2");
        // During an off-hook call the ringing lasts 5 s: 200 ms plus 4900 ms of idling is 5100 ms
        // after expiry, and the timer is ready.
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        ring(); // during a call: 5 s
        assertTrue(playing());
        idle(4900);
        assertTrue(tc.getState(0).isReady());

        call(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(app).clearNextStartedActivities();
        // While the phone rings, the tone, the vibration and the alarm activity are all held back;
        // going idle releases them at once.
        ring(); // a ringing phone holds the alarm back until the call ends
        assertFalse(playing() || vibrating());
        assertNull(shadowOf(app).getNextStartedActivity());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(playing() && vibrating());
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // With prf_5 "2", 120000 ms more passes the 2-minute alarm time and resets the timer.
        idle(120000);
        assertTrue(tc.getState(0).isReady());
        sc.destroy();
    }

    @Test
    public void alarmManagerRouteWakesTheServiceAndRingsOnce() {
        service();
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        tc.configure(0, 60000, false, null);
        tc.onStart(0);
        // Starting schedules an ELAPSED_REALTIME_WAKEUP alarm at now plus the 60000 ms remaining;
        // pausing cancels it again.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, am.peekNextScheduledAlarm().getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000, am.peekNextScheduledAlarm().getTriggerAtMs());
        tc.onPause(0);
        assertNull(am.peekNextScheduledAlarm());
        tc.onStart(0);
        // The saved intent is what AlarmManager would deliver when the alarm fires.
        Intent fired = shadowOf(am.peekNextScheduledAlarm().operation).getSavedIntent();
        // The clock passes the expiry without the looper running, as it would on a sleeping
        // device.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60)); // asleep: no tick ran
        new AlarmReceiver().onReceive(app, fired);
        // The receiver holds a wake lock until the service handles the command the receiver
        // started; that command finishes the timer and releases the lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        sc.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(tc.getState(0).isFinished());
        assertFalse(lock.isHeld());
        // Delivering the same intent again with startId 3 must not ring a second time, so only one
        // player exists.
        new AlarmReceiver().onReceive(app, fired); // a second delivery
        sc.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        idle(1000);
        assertEquals(1, players.size());
        assertTrue(playing());
        sc.destroy();
    }

    @Test
    public void tickHandlerTicksOnHalfSecondsAndFinishesOncePerExpiry() {
        TickHandler.TickListener listener = new TickHandler.TickListener() {
            @Override public void onTick(long ms) { log.add("" + ms); }
            @Override public void onFinished() { log.add("end"); }
        };
        tc.configure(0, 1200, false, null);
        tc.onStart(0);
        // 1200 ms remaining with ticks on half-second marks gives 1000, 500 and 0; the repeating
        // handler then finishes and stops.
        new TickHandler(listener, tc.getState(0), true).start();
        idle(3000); // repeating: stops at zero
        assertEquals("[1000, 500, 0, end]", log.toString());

        log.clear();
        tc.onPause(0);
        tc.configure(0, 1200, false, null);
        tc.onStart(0);
        new TickHandler(listener, tc.getState(0), false).start();
        idle(1200);
        // The clock is moved 503 ms past zero without running the looper, so the tick due at -500
        // runs 3 ms late and reports -503; the next tick is back on the mark at -1000, and end is
        // logged only once.
        ShadowSystemClock.advanceBy(Duration.ofMillis(503)); // the next tick comes 3 ms late
        idle(500); // non-repeating: ticks on after zero, back on the half seconds; finishes once
        assertEquals("[1000, 500, 0, end, -503, -1000]", log.toString());
        tc.onPause(0);
        // Once paused the timer is inactive, no more ticks arrive, and the log stays at 6 entries.
        idle(2000); // an inactive timer stops the ticks
        assertEquals(6, log.size());
    }

    @Test
    public void eventBusFiltersQueuesNestedPostsAndAddsOnce() {
        // A fresh bus, so the app's own listeners play no part.
        EventBus bus = new EventBus();
        EventBus.TimerEventListener a = (e, f, p) -> {
            // Entries read as letter, event ordinal, filter and payload; for example, "a00x" is a
            // with EVENT_START (ordinal 0), filter 0 and payload x.
            log.add("a" + e.ordinal() + f + p);
            if (e == EVENT_START) bus.post(EVENT_PAUSE, 1, "q");
        };
        EventBus.TimerEventListener b = (e, f, p) -> log.add("b" + e.ordinal() + f + p);
        EventBus.TimerEvent[] both = { EVENT_START, EVENT_PAUSE };
        // a has a null filter, and b is registered for filter 0 and again for EVENT_START with
        // filter 2; repeating an existing registration returns false.
        assertTrue(bus.addListeners(a, both, null));
        assertTrue(bus.addListeners(b, both, 0));
        assertFalse(bus.addListener(b, EVENT_START, 0));
        assertTrue(bus.addListener(b, EVENT_START, 2));
        assertFalse(new EventBus().hasListener(a, EVENT_START, null));

        // Filter 0 reaches a and b's filter-0 entry, but not filter 2; the nested EVENT_PAUSE with
        // filter 1 is delivered afterwards and only a takes it.
        bus.post(EVENT_START, 0, "x"); // the nested post waits for this one to finish
        assertEquals("[a00x, b00x, a11q]", log.toString());
        log.clear();
        // b is logged twice, once for each of its EVENT_START registrations.
        bus.post(EVENT_START, null, "y"); // a null filter reaches every listener
        assertEquals("[a0nully, b0nully, b0nully, a11q]", log.toString());

        assertTrue(bus.removeListeners(b, both, 0));
        // This returns false because a was never on EVENT_RESET, yet a's EVENT_START entry is
        // still removed: the post below reaches only b, and a stays on EVENT_PAUSE.
        assertFalse(bus.removeListeners(a, new EventBus.TimerEvent[] { EVENT_RESET, EVENT_START }, null));
        log.clear();
        bus.post(EVENT_START, 2, "z");
        assertEquals("[b02z]", log.toString());
        assertTrue(bus.hasListener(a, EVENT_PAUSE, null));
    }

    private IdleTaskQueue.IdleTask task(String name, boolean ready) {
        return new IdleTaskQueue.IdleTask() {
            @Override public boolean isReady() { return ready; }
            @Override public void run() { log.add(name); }
        };
    }

    @Test
    public void idleTaskQueueRunsInOrderWhenIdleAndFlushSkipsUnready() {
        IdleTaskQueue q = IdleTaskQueue.getInstance();
        // Nothing runs before resume.
        q.enqueue(task("a", true));
        q.enqueue(task("b", true));
        assertTrue(log.isEmpty()); // not idle yet
        q.resume();
        // Each task runs in its own message, so idle(0) runs only a.
        idle(0); // one task per message
        assertEquals("[a]", log.toString());
        q.enqueue(task("c", true)); // behind the waiting one
        idle(20);
        assertEquals("[a, b]", log.toString());
        q.enqueue(task("f", false));
        q.enqueue(task("g", true));
        // After flush, f is skipped because it is not ready, the queue rejects new tasks with
        // IllegalStateException, and getInstance hands out a new queue.
        q.flush(); // the rest at once, but not the task that is no longer ready
        idle(100);
        assertEquals("[a, b, c, g]", log.toString());
        try {
            q.enqueue(task("h", true));
            fail();
        } catch (IllegalStateException expected) {
        }
        IdleTaskQueue fresh = IdleTaskQueue.getInstance();
        fresh.resume();
        // The resumed new queue is idle and empty, so d runs inside enqueue.
        fresh.enqueue(task("d", true)); // idle and empty: at once
        assertEquals("[a, b, c, g, d]", log.toString());
    }

    @Test
    public void notifierFormatsTimeLeftAndRepostsOnlyOnChange() {
        service();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ForegroundNotifier n = new ForegroundNotifier(app, sc.get());
        // 3900000 ms is 65 minutes, shown as 1h05; 7199001 rounds up to 2h00; 44001 rounds up to
        // 45 s.
        assertEquals("Time left: 1h05", text(n.getNotification(3900000, false, true)));
        assertEquals("Time left: 2h00 (paused)", text(n.getNotification(7199001, true, true)));
        assertEquals("Time left: 45 s", text(n.getNotification(44001, false, true)));
        n.startForeground(240000, false);
        assertEquals("Time left: 4:00 min", text(shadowOf(nm).getNotification(1213)));
        nm.cancelAll();
        // 239100 ms rounds up to 240 s, the same text as before, so nothing is posted; 239000 ms
        // shows 3:59.
        n.getNotification(239100, false, false); // same second: not posted again
        assertNull(shadowOf(nm).getNotification(1213));
        n.getNotification(239000, false, false);
        assertEquals("Time left: 3:59 min", text(shadowOf(nm).getNotification(1213)));
        n.stopForeground();
        // After stopForeground, no notification is posted even though the remaining time changed.
        n.getNotification(1000, false, false); // out of the foreground nothing is shown
        assertNull(shadowOf(nm).getNotification(1213));
        sc.destroy();
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
