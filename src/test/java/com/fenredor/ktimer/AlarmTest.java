/*
 * Robolectric tests that launch the timer screen and the KTimerSvc service it starts, then step
 * the main looper in 10 ms slices to check the alarm and the ongoing notification. The alarm
 * checks cover the lock screen window flag, the tone, the vibration, the pulsing readout and the
 * stop button. resetStatics clears static state before each test: the listener lists on the bus,
 * the idle task queue and the database helper singleton. Each test calls launch first, and click
 * and idle then drive the screen.
 */
package com.fenredor.ktimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.os.*;
import android.preference.*;
import android.provider.*;
import android.telephony.*;
import android.view.*;
import com.fenredor.base.IdleTaskQueue;
import com.fenredor.ktimer.ui.ActTimer;
import com.fenredor.ktimer.ui.VwSpanSelector;
import java.lang.ref.Reference;
import java.time.*;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.*;

/** The alarm and the notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<ActTimer> ac;
    private ServiceController<KTimerSvc> sc;

    @Before
    public void resetStatics() {
        // Each event's listeners list is reached by reflection and emptied, so listeners left by
        // an earlier test cannot receive this test's events.
        for (EventBus.TimerEvent e : EventBus.TimerEvent.values()) ((List<?>) ReflectionHelpers.getField(e, "listeners")).clear();
        IdleTaskQueue.getInstance().destroy();
        // Nulling the static instance field means the previous test's helper is no longer
        // reachable through it.
        ReflectionHelpers.setStaticField(com.fenredor.ktimer.db.DbHelper.class, "instance", null);
    }

    /** Launches the timer screen and the service it starts, with the given last set time. */
    private ActTimer launch(long millis) {
        // This key holds timer 0's last set time and is written before the activity starts; for
        // example, 5000 gives a 5 s timer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("com.fenredor.ktimer.ti0_m", millis).commit();
        // The default alarm tone gets a duration of 36000000 ms (10 hours) and a 100 ms
        // preparation delay, so it starts 100 ms after it is asked for and keeps playing through
        // the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(36000000, 100));
        // Players are recorded in the order they are created, so round n's tone is players.get(n).
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        ShadowChoreographer.setPaused(true); // the dial's endless animations must not move the clock
        ac = Robolectric.buildActivity(ActTimer.class).setup();
        // The activity asks for the service, but Robolectric does not run it; the test builds the
        // service from that intent and delivers one start command.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KTimerSvc.class.getName(), started.getComponent().getClassName());
        sc = Robolectric.buildService(KTimerSvc.class, started).create().startCommand(0, 1);
        return ac.get();
    }

    /** Small steps: idleFor moves the clock before it runs what is due. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        // For example, idle(5200) takes 520 steps of 10 ms; the first idle() runs what is already
        // due without moving the clock.
        for (long t = 0; t < millis; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void click(int id) {
        ac.get().findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void alarmRingsOverLockScreenAndStops() {
        ActTimer act = launch(5000);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        Vibrator vib = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        TimerController timers = ((KTimerApp) app).getRepository();
        View stop = act.findViewById(R.id.stopAlarm);
        // The dial's drawer is read by reflection for its mainAlpha, the opacity of the readout.
        Object readout = ReflectionHelpers.getField(act.findViewById(R.id.timer_dial), "drawer");
        // The three rounds end the alarm in three ways: the Stop Alarm button, the alarm time
        // running out, and the back key. Each round creates a new player and checks the same reset
        // state afterwards.
        for (int round = 0; round < 3; round++) {
            click(R.id.timer_btn_start);
            idle(5200); // rings at 5 s; the tone is ready 100 ms later
            assertTrue(timers.getState(0).isFinished());
            Intent shown = shadowOf(app).getNextStartedActivity();
            assertEquals(ActTimer.class.getName(), shown.getComponent().getClassName());
            // FLAG_SHOW_WHEN_LOCKED on the activity window lets the alarm show over the lock
            // screen.
            assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
            assertEquals(View.VISIBLE, stop.getVisibility());
            MediaPlayer mp = players.get(round);
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
            assertTrue(shadowOf(vib).isVibrating());
            assertArrayEquals(new long[] {0, 100, 100, 100, 400}, shadowOf(vib).getPattern());
            int alpha = 255; // the readout pulses
            // The idle(50) runs after each of the 8 samples, adding 400 ms; a minimum below 200
            // shows that the readout dimmed at some point.
            for (int i = 0; i < 8; i++, idle(50)) alpha = Math.min(alpha, (Integer) ReflectionHelpers.getField(readout, "mainAlpha"));
            assertTrue(alpha < 200);
            if (round == 0) {
                // Only the first round checks calls: a ringing phone pauses both the tone and the
                // vibration, and going idle resumes them.
                phone.setCallState(TelephonyManager.CALL_STATE_RINGING); // a call pauses the ringing
                assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mp).getState());
                assertFalse(shadowOf(vib).isVibrating());
                phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
                assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
                assertTrue(shadowOf(vib).isVibrating());
                click(R.id.stopAlarm);
            } else if (round == 1) {
                // Ringing time so far is 200 ms plus 400 ms of sampling, and this brings it to
                // 119400 ms, still under 2 minutes; the next idle(1000) reaches 120400 ms and
                // resets the timer.
                idle(118800);
                assertTrue(timers.getState(0).isFinished());
                idle(1000); // the alarm-time setting: 2 minutes
            } else {
                act.onBackPressed();
                idle(0);
            }
            // Every round must end with the timer ready at its full 5000 ms, the stop button gone,
            // the readout opaque, the player released to END and the vibrator off.
            assertTrue(timers.getState(0).isReady());
            assertEquals(5000, timers.getState(0).getRemainingMillis());
            assertEquals(View.GONE, stop.getVisibility());
            assertEquals(255, (int) (Integer) ReflectionHelpers.getField(readout, "mainAlpha"));
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
            assertFalse(shadowOf(vib).isVibrating());
        }
        sc.destroy();
        ac.destroy();
    }

    @Test
    public void notificationShowsTimeLeft() {
        launch(240000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        click(R.id.timer_btn_start);
        // 240000 ms reads as 4:00 min, and one second later as 3:59.
        assertEquals("Time left: 4:00 min", text(nm));
        idle(1000);
        assertEquals("Time left: 3:59 min", text(nm));
        assertTrue((shadowOf(nm).getNotification(1213).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        click(R.id.timer_btn_start); // pause
        assertEquals("Time left: 3:59 min (paused)", text(nm));
        idle(5000);
        assertEquals("Time left: 3:59 min (paused)", text(nm));
        click(R.id.timer_btn_reset);
        // A reset removes notification 1213; the paused text before it stays unchanged through 5 s
        // of idling.
        assertNull(shadowOf(nm).getNotification(1213));
        sc.destroy();
        ac.pause().stop().destroy();
        // Bus entries hold their listener through a Reference, read here with get(); after both
        // are destroyed, none may be the service or a span selector.
        for (EventBus.TimerEvent e : EventBus.TimerEvent.values()) // the service and the span selector leave the bus
            for (Object ref : (List<?>) ReflectionHelpers.getField(e, "listeners")) {
                Object listener = ((Reference<?>) ReflectionHelpers.getField(ref, "listener")).get();
                assertFalse(listener instanceof KTimerSvc || listener instanceof VwSpanSelector);
            }
    }

    private static String text(NotificationManager nm) {
        Notification n = shadowOf(nm).getNotification(1213);
        // Returns null when no notification with id 1213 is posted.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
