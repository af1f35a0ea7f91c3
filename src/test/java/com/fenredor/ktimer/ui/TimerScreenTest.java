/*
 * Exercises the main timer screen under Robolectric: launch with its title and welcome dialog, the
 * border layout, dragging on the dial, the span selector, and the start, pause, resume and reset
 * cycle with the service ticking. Before each test it clears the listener lists of every EventBus
 * event, the idle task queue and the DbHelper instance, since these static holders outlive one
 * test's activity; after each test it tears down the activity and the service. launch polls the
 * activity's private initialized flag while the dial loads, and idle advances the looper in 10 ms
 * steps. The dial's private fields minorStep and scale are read by reflection to check what it
 * shows.
 */
package com.fenredor.ktimer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.fenredor.androidlib.ui.BorderLayout;
import com.fenredor.base.IdleTaskQueue;
import com.fenredor.ktimer.EventBus;
import com.fenredor.ktimer.KTimerApp;
import com.fenredor.ktimer.KTimerSvc;
import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimerController;
import com.fenredor.ktimer.TimerDial;
import com.fenredor.ktimer.animation.AnimationSet;
import com.fenredor.ktimer.animation.ValueAnimator2;
import com.fenredor.ktimer.db.DbHelper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Launch, set the time on the dial, pick a scale, start / pause / resume / reset. */
@RunWith(RobolectricTestRunner.class)
public class TimerScreenTest {
    /**
     * One application object for the whole test, so repository and preference changes made between
     * launches carry over to the next launch.
     */
    private final KTimerApp app = (KTimerApp) RuntimeEnvironment.getApplication();
    private ActivityController<ActTimer> ac;
    private ServiceController<KTimerSvc> svc;

    @Before
    public void resetSingletons() {
        // Listeners registered by an earlier test's activity would otherwise still receive this
        // test's events.
        for (EventBus.TimerEvent e : EventBus.TimerEvent.values()) ((List<?>) ReflectionHelpers.getField(e, "listeners")).clear();
        IdleTaskQueue.getInstance().destroy();
        // Nulling the static instance makes DbHelper be created again rather than reused from an
        // earlier test.
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
    }

    @After
    public void close() {
        // Tear-down in lifecycle order; ac and svc stay null when a test never launched them.
        if (ac != null) ac.pause().stop().destroy();
        if (svc != null) svc.destroy();
    }

    private ActTimer launch() {
        ac = Robolectric.buildActivity(ActTimer.class).setup();
        // the dial's images load in the background; once shown, the deferred title task runs
        for (int i = 0; i < 60 && !(Boolean) ReflectionHelpers.getField(ac.get(), "initialized"); i++) {
            // An interrupt is rethrown unchecked so launch needs no throws clause.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle(10);
        }
        // Extra looper time after the flag turns true, since tests read the title straight after
        // launch.
        idle(200);
        return ac.get();
    }

    /** Runs the main looper for ms in 10 ms steps, so that self-reposting handlers keep up. */
    private static void idle(long ms) {
        // A request of 25 ms runs three steps, 30 ms in all, since t takes 0, 10 and 20.
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * The fragment is looked up each time because recreate replaces it.
     */
    private static TimerHost host(ActTimer a) {
        return (TimerHost) a.getSupportFragmentManager().findFragmentById(R.id.timer_fragment_container);
    }

    /**
     * The dial's private minorStep is read as the shown time in ms, for example 600000 for the
     * saved 10 minutes.
     */
    private static long readout(ActTimer a) {
        return (Long) ReflectionHelpers.getField(a.findViewById(R.id.timer_dial), "minorStep");
    }

    private static int dialScale(ActTimer a) {
        return ((TimerDial) ReflectionHelpers.getField(a.findViewById(R.id.timer_dial), "scale")).getIndex();
    }

    private static String title(ActTimer a) {
        return a.getActionBar().getTitle().toString();
    }

    /** Touches the dial's ring at a fraction of a turn clockwise from twelve o'clock. */
    private static void touchDial(View dial, int action, double turn) {
        // A radius of 0.3 of the smaller side keeps the touch inside the ring. For turn 0.25, sin
        // is 1 and cos is 0, giving the point right of centre at three o'clock.
        double r = Math.min(dial.getWidth(), dial.getHeight()) * 0.3;
        float x = (float) (dial.getWidth() / 2 + r * Math.sin(2 * Math.PI * turn));
        float y = (float) (dial.getHeight() / 2 - r * Math.cos(2 * Math.PI * turn));
        // Down time, event time and meta state are all 0; the event goes straight to the view's
        // dispatch.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tapSpan(VwSpanSelector spans, int span) {
        // spanCenters gives each span's x; y is the selector's mid-height.
        spans.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, spans.spanCenters[span],
                spans.getHeight() / 2f, 0));
    }

    @Test
    public void launchShowsTimerScreenWithLastTimeLabelAndWelcomeOnlyFirstTime() {
        // The saved time of 600000 ms, 10 minutes, with the label Eggs is what the first launch
        // must show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("com.fenredor.ktimer.ti0_m", 600000L)
                .putString("com.fenredor.ktimer.ti0_n", "Eggs").commit();
        ActTimer a = launch();
        assertNotNull(host(a));
        assertEquals(1, ((VwSpanSelector) a.findViewById(R.id.timer_spans)).getSpan());
        assertEquals(1, dialScale(a));
        assertEquals(600000L, readout(a));
        assertEquals("Eggs", title(a));
        assertTrue(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ktd09")).getDialog().isShowing()); // welcome, first launch only

        ac.pause().stop().destroy();
        // The saved time becomes 300000 ms with no label, after which the title must be the plain
        // sized title string.
        app.getRepository().configure(0, 300000L, false, null); // a time without a label
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("prf_4", 3).commit(); // used before
        a = launch();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ktd09"));
        assertEquals(300000L, readout(a));
        assertEquals(a.getString(R.string.activity_timer_title_sized), title(a));

        // recreate rebuilds the activity; the new fragment must host the dial again and the
        // welcome must stay away.
        ac.recreate();
        idle(500);
        a = ac.get();
        assertNotNull(host(a));
        // assertSame proves the dial sits directly in the new fragment's view.
        assertSame(host(a).getView(), a.findViewById(R.id.timer_dial).getParent());
        assertEquals(300000L, readout(a));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ktd09"));
    }

    @Test
    public void screenLayoutKeepsTopAndBottomChildrenAtTheirHeightWithinUnequalMargins() {
        // Inflated without an activity, so only BorderLayout's own measuring and placing are
        // tested.
        BorderLayout root = (BorderLayout) View.inflate(app, R.layout.act_kitchen_timer, null);
        View top = root.findViewById(R.id.stopAlarm), bottom = root.findViewById(R.id.adFrame);
        // The top child is made visible so it takes space, and the bottom child gets a 50 px
        // minimum height.
        top.setVisibility(View.VISIBLE);
        bottom.setMinimumHeight(50);
        ((BorderLayout.BorderLayoutParams) top.getLayoutParams()).bottomMargin = 20;
        ((BorderLayout.BorderLayoutParams) bottom.getLayoutParams()).topMargin = 20;
        // At an exact 320 x 480, the top must start at 0 with its measured height and the bottom
        // must end at 480, 50 tall, despite margins of 20 on their facing sides.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 480);
        assertEquals(0, top.getTop());
        assertEquals(top.getMeasuredHeight(), top.getHeight());
        assertEquals(480, bottom.getBottom());
        assertEquals(50, bottom.getHeight());
    }

    @Test
    public void draggingInTheRingSetsRoundedTimeAndCrossingTwelveChangesScale() {
        ActTimer a = launch();
        View dial = a.findViewById(R.id.timer_dial);
        VwSpanSelector spans = a.findViewById(R.id.timer_spans);
        TimerController.TimerState state = host(a).getController().getState(0);
        assertEquals(1, dialScale(a)); // 4:00 is on the 15 min scale

        // A quarter turn on the 15 min scale gives 225 s, 0.25 of 900 s; 225 is no multiple of 30,
        // so touch down is not rounded to the 30 s step.
        touchDial(dial, MotionEvent.ACTION_DOWN, 0.25);
        assertEquals(225000L, state.getDuration());
        touchDial(dial, MotionEvent.ACTION_MOVE, 0.52); // 468 s rounds to the 30 s step
        assertEquals(480000L, state.getDuration());
        assertEquals(480000L, readout(a));

        touchDial(dial, MotionEvent.ACTION_MOVE, 0.9);
        // 0.05 of the 1 h scale is 180 s, which becomes the duration.
        touchDial(dial, MotionEvent.ACTION_MOVE, 0.05); // clockwise past twelve: the 1 h scale
        assertEquals(2, dialScale(a));
        assertEquals(2, spans.getSpan());
        assertEquals(180000L, state.getDuration());
        assertEquals(180000L, readout(a));

        touchDial(dial, MotionEvent.ACTION_MOVE, 0.9); // back past twelve: the 15 min scale
        touchDial(dial, MotionEvent.ACTION_UP, 0.9);
        assertEquals(1, dialScale(a));
        assertEquals(1, spans.getSpan());
        // 0.9 of 900 s is 810 s.
        assertEquals(810000L, state.getDuration());
        assertEquals(810000L, readout(a));
    }

    @Test
    public void touchingASpanSwitchesScaleAndSetsItsDefaultOnlyWhileNotRunning() {
        ActTimer a = launch();
        VwSpanSelector spans = a.findViewById(R.id.timer_spans);
        TimerController.TimerState state = host(a).getController().getState(0);

        // Span 3 switches the dial to its scale and sets 5400000 ms, 90 minutes, as its default,
        // with the change animated.
        tapSpan(spans, 3);
        assertEquals(3, spans.getSpan());
        assertEquals(3, dialScale(a));
        assertTrue(((AnimationSet) ReflectionHelpers.getField(a.findViewById(R.id.timer_dial), "animations")).isRunning());
        assertTrue(((ValueAnimator2) ReflectionHelpers.getField(a.findViewById(R.id.timer_dial), "hourFade")).isStarted());
        assertEquals(5400000L, state.getDuration());
        assertEquals(5400000L, readout(a));

        // While running, a tap on span 0 changes neither span, scale nor time.
        a.findViewById(R.id.timer_btn_start).performClick();
        tapSpan(spans, 0);
        assertEquals(3, spans.getSpan());
        assertEquals(3, dialScale(a));
        assertEquals(5400000L, state.getDuration());

        a.findViewById(R.id.timer_btn_start).performClick(); // paused, then the screen turns
        ac.recreate();
        idle(200);
        spans = ac.get().findViewById(R.id.timer_spans);
        // After recreate the paused timer accepts a span tap: span 0 sets 60000 ms, 1 minute, and
        // the state fetched before recreate shows it, so the controller outlives the activity.
        tapSpan(spans, 0);
        assertEquals(0, spans.getSpan());
        assertEquals(60000L, state.getDuration());
    }

    @Test
    public void startPauseResumeResetDriveTheTimerAndRecordTheUse() throws Exception {
        ShadowChoreographer.setPaused(true); // the running dial's endless animation must not move the clock
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prf_5", "0").commit(); // alarm off
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        ActTimer a = launch();
        // Builds the service from the intent the launch started and runs one start command, so its
        // ticks reach the activity.
        svc = Robolectric.buildService(KTimerSvc.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Button start = a.findViewById(R.id.timer_btn_start);
        View reset = a.findViewById(R.id.timer_btn_reset);
        TimerController c = host(a).getController();
        // The use count before starting; one start click must raise it by exactly one.
        int uses = app.getPrefs().getCounter();

        start.performClick();
        assertTrue(c.isRunning());
        assertEquals(a.getString(R.string.timer_btn_pause), start.getText().toString());
        assertTrue(reset.isEnabled());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.toast_popup_lowvol)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.toast_popup_disabled_alarm)));
        assertEquals(uses + 1, app.getPrefs().getCounter());
        idle(2000);
        assertEquals(238000L, readout(a)); // the service's ticks move the readout

        start.performClick();
        assertTrue(c.getState(0).isPaused());
        assertEquals(a.getString(R.string.timer_btn_resume), start.getText().toString());
        // Five seconds while paused must not change the remaining time.
        idle(5000);
        assertEquals(238000L, c.getRemainingMillis());
        assertEquals(238000L, readout(a));

        start.performClick();
        // One second after resuming: 238000 minus 1000 is 237000.
        idle(1000);
        assertTrue(c.isRunning());
        assertEquals(237000L, readout(a));

        reset.performClick();
        assertTrue(c.isReady());
        assertEquals(240000L, c.getRemainingMillis());
        assertEquals(240000L, readout(a));
        assertEquals(a.getString(R.string.timer_btn_start), start.getText().toString());
        assertFalse(reset.isEnabled());

        String row = null;
        // The use is recorded in the database asynchronously, so the row is polled for up to 100
        // rounds of 50 ms.
        for (int i = 0; i < 100 && row == null; i++) {
            Thread.sleep(50);
            try (Cursor cur = DbHelper.getInstance(app).getReadableDatabase()
                    .rawQuery("SELECT duration, num_uses FROM times WHERE name IS NULL", null)) {
                if (cur.moveToFirst()) row = cur.getInt(0) + "/" + cur.getInt(1);
            }
        }
        // The unnamed row holds the 240 s time with one use from this run.
        assertEquals("240/1", row);
    }
}
