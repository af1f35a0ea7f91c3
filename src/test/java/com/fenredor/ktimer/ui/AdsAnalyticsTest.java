/*
 * Robolectric tests of the banner ad rule and of the analytics hits the app sends, read from the
 * hit list that GoogleAnalytics.getInstance(null).getHits() exposes in the test runtime. launch
 * writes a use count to "prf_4", now minus age to "prf_7" and the opposite of tracked to "prf_22",
 * then builds ActTimer. waitFor alternates short sleeps with looper idling until a condition
 * holds. find selects hits by key/value pairs. setUp destroys the IdleTaskQueue singleton and
 * clears the hit list, so earlier tests leave neither tasks nor hits behind.
 */
package com.fenredor.ktimer.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.fenredor.base.IdleTaskQueue;
import com.fenredor.ktimer.Analytics;
import com.fenredor.ktimer.AppSettings;
import com.fenredor.ktimer.KTimerApp;
import com.fenredor.ktimer.KTimerSvc;
import com.fenredor.ktimer.R;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Ads and analytics, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Each kept hit is a map of field names to values; the list is fetched once per test instance
     * and cleared in setUp.
     */
    private final List<Map<String, String>> hits = GoogleAnalytics.getInstance(null).getHits();

    @Before
    public void setUp() {
        IdleTaskQueue.getInstance().destroy(); // static singletons carry over between tests
        hits.clear();
    }

    private static SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ActTimer launch(int uses, long age, boolean tracked) {
        // tracked false stores true in "prf_22"; analyticsReporting shows that true there mutes
        // hits.
        sp().edit().putInt("prf_4", uses).putLong("prf_7", System.currentTimeMillis() - age)
                .putBoolean("prf_22", !tracked).commit();
        return Robolectric.buildActivity(ActTimer.class).setup().get();
    }

    /** Runs the main looper until the timer screen's loader and idle tasks have done what is asked. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds, about 5 s of real sleep and 10 s of looper time, then it returns
        // even if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
    }

    /** The kept hits that hold all the given key/value pairs. */
    private List<Map<String, String>> find(String... kv) {
        List<Map<String, String>> out = new ArrayList<>();
        // Iterates over a copy of the hit list.
        for (Map<String, String> hit : new ArrayList<>(hits)) {
            boolean all = true;
            for (int i = 0; i < kv.length; i += 2) {
                // kv holds alternating keys and values; a missing key gives null, which never
                // equals a value, so that hit is left out.
                all &= kv[i + 1].equals(hit.get(kv[i]));
            }
            if (all) {
                out.add(hit);
            }
        }
        return out;
    }

    @Test
    public void bannerShowsInAdFrameWhenDue() throws Exception {
        // Eight uses and 92 days meet both limits checked in adThresholds.
        ActTimer act = launch(8, 92 * DAY, false);
        ViewGroup frame = act.findViewById(R.id.adFrame);
        waitFor(() -> frame.getChildCount() > 0);
        assertEquals(1, frame.getChildCount());
        View banner = frame.getChildAt(0);
        assertTrue(banner instanceof com.google.android.gms.ads.AdView);
        // A positive height means the banner was laid out, not only added.
        assertTrue(banner.getHeight() > 0);
    }

    @Test // rule: AdBanner.shouldShowAd needs 8 uses and more than 91 days
    public void adThresholds() {
        AppSettings st = ((KTimerApp) RuntimeEnvironment.getApplication()).getPrefs();
        long now = System.currentTimeMillis();
        // Seven uses fall short even though the age is well past 91 days.
        sp().edit().putInt("prf_4", 7).putLong("prf_7", now - 92 * DAY).commit();
        assertFalse(AdBanner.shouldShowAd(st));
        sp().edit().putInt("prf_4", 8).commit();
        assertTrue(AdBanner.shouldShowAd(st));
        // One minute under 91 days is refused; one minute over, below, is accepted.
        sp().edit().putLong("prf_7", now - 91 * DAY + 60000).commit();
        assertFalse(AdBanner.shouldShowAd(st));
        sp().edit().putLong("prf_7", now - 91 * DAY - 60000).commit();
        assertTrue(AdBanner.shouldShowAd(st));
        // Without settings the answer is false.
        assertFalse(AdBanner.shouldShowAd(null));
    }

    @Test
    public void analyticsReceivesTheAppsHits() throws Exception {
        ActTimer act = launch(1, 0, true);
        waitFor(() -> !find("category", "load").isEmpty());
        Robolectric.buildService(KTimerSvc.class).create();
        // Exactly one fresh app_start timing hit is kept, although both the activity and the
        // service were created.
        assertEquals(1, find("hitType", "timing", "category", "app_start", "variable", "fresh").size());
        assertEquals(1, find("category", "load", "action", "prefs", "dimension3", "A_OFF").size());

        act.onTimeSelected(5, null);
        View start = act.findViewById(R.id.timer_btn_start);
        start.performClick();
        start.performClick();
        idle(6000);
        assertEquals(1, find("category", "timer", "action", "start-duration", "value", "5").size());
        assertEquals(1, find("category", "timer", "action", "pause").size());
        assertEquals(1, find("category", "timer", "action", "resume").size());
        assertEquals(1, find("category", "timer", "action", "ring").size());

        act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        idle(0);
        assertEquals(1, find("hitType", "screenview", "screen", "QuickTour_0").size());
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rateG));
        idle(0);
        // The rating dialog is found through its fragment tag "ktd01"; its positive button sends
        // the rating hit.
        AlertDialog rate = (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("ktd01")).getDialog();
        rate.getButton(BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, find("category", "option_click", "action", "rating", "label", "rate").size());
    }

    @Test // rule: Analytics' reporting methods and the mute switch
    public void analyticsReporting() {
        sp().edit().putBoolean("prf_22", false).commit();
        Analytics an = ((KTimerApp) RuntimeEnvironment.getApplication()).getAnalytics();
        ((KTimerApp) RuntimeEnvironment.getApplication()).getPrefs();
        // 90500 ms is sent as label and value 90, whole seconds.
        an.onStarted(90500);
        an.trackPopup("low-volume", null);
        an.trackError("dismiss_dialog_fail", "ktd01");
        an.trackTimer("256", " 360 x 640", "restart", 450, "0.3-0.6");
        // Only the string array shows up in the hit, as dimension3=DIM; the int array adds no
        // field.
        an.trackSettings(new int[] { 3, 7 }, new String[] { "DIM" });
        an.trackEvent("Timer");
        // The pause hit carries the screen "Timer" given to trackEvent just before.
        an.onPaused();
        an.trackScreenView("QuickTour_1");
        // Order matters: the hits must match the order of the calls above.
        assertEquals(Arrays.asList(
                "{hitType=event, category=timer, action=start-duration, label=90, value=90}",
                "{hitType=event, category=pop_up, action=low-volume}",
                "{hitType=event, category=error, action=dismiss_dialog_fail, label=ktd01}",
                "{hitType=timing, category=app_start, variable=restart, value=450, label=0.3-0.6, dimension4=256, dimension5= 360 x 640}",
                "{hitType=event, category=load, action=prefs, dimension3=DIM}",
                "{hitType=event, category=timer, action=pause, screen=Timer}",
                "{hitType=screenview, screen=QuickTour_1}"), strings());
        sp().edit().putBoolean("prf_22", true).commit(); // mute all: nothing kept
        // Muted, onResumed adds no hit, so the count stays at the seven above.
        an.onResumed();
        assertEquals(7, hits.size());
    }

    /**
     * Each hit map's toString, in the form the expected list above uses.
     */
    private List<String> strings() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> hit : hits) {
            out.add(hit.toString());
        }
        return out;
    }
}
