/*
 * Drives the timer activity's options menu under Robolectric and checks what each item starts or
 * shows: chooser intents for share and feedback, a store view intent for rate, a paged help
 * dialog, the rating prompt and the exit question. Each test first calls launch, which seeds the
 * use count and first-use time in default preferences, builds the activity and pumps the main
 * looper until start-up work sets the action bar subtitle. Menu items are fired through
 * onOptionsItemSelected, and dialogs are then found by fragment tag, so a looper idle must follow
 * every click before the fragment manager shows the change. The act field is shared by all helpers
 * and replaced on each launch.
 */
package com.fenredor.ktimer.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.time.Duration;

import com.fenredor.base.IdleTaskQueue;
import com.fenredor.ktimer.KTimerApp;
import com.fenredor.ktimer.KTimerSvc;
import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimerController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The menu's share, rate, help, feedback and exit actions. */
@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {
    /**
     * One day in milliseconds, used to back-date the first-use time; 7 * DAY is the age the rating
     * prompt needs.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private ActTimer act;

    @Before
    public void setUp() {
        IdleTaskQueue.getInstance().destroy(); // static queue left over from other tests
    }

    /**
     * These are the default preferences of the Robolectric application, so edits made here change
     * what the activity reads on its next check.
     */
    private static SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs every task already due on the main looper without moving its clock; helpers call it
     * after each click so that dialog fragments are added or removed before they are looked up.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches with the given uses and age of first use, and waits until the start-up idle tasks have run. */
    private void launch(int uses, long age) throws InterruptedException {
        // commit writes synchronously, so the activity built on the next line already sees these
        // values; an age of 0 means first use is now.
        sp().edit().putInt("prf_4", uses).putLong("prf_7", System.currentTimeMillis() - age).commit();
        act = Robolectric.buildActivity(ActTimer.class).setup().get();
        // Polls at most 100 times, about 5 s of wall time: the sleep gives work on other threads
        // time to finish, and idleFor then runs what it posted to the looper, until the subtitle
        // appears.
        for (int i = 0; i < 100 && act.getActionBar().getSubtitle() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // One more 100 ms of looper time runs tasks posted just after the subtitle was set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns null both when no fragment has the tag and when the fragment has no dialog, so
     * assertNull covers a dialog never shown and one already dismissed.
     */
    private Dialog dialog(String tag) {
        DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    /**
     * Returns null when the item acted without asking, because no fragment with the tag was added.
     */
    private AlertDialog menu(int id, String tag) {
        act.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        return (AlertDialog) dialog(tag);
    }

    /**
     * getButton returns the dialog's own button, so the click runs the listener the dialog set;
     * the idle lets the dismissal and any started activity settle.
     */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /**
     * Asserts the intent is a chooser and returns the intent it wraps, so callers check the real
     * send intent.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareOpensChooserWithAppText() throws Exception {
        launch(1, 0);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        // Share starts the chooser directly, with no dialog in between and no idle needed.
        Intent send = chosen(shadowOf(act).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(act.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensStorePageOrToast() throws Exception {
        launch(1, 0);
        click(menu(R.id.menu_rateG, "ktd01"), BUTTON_POSITIVE);
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.fenredor.ktimer", view.getDataString());

        // checkActivities(true) makes startActivity fail for intents no activity resolves, so this
        // second click takes the path that shows a toast.
        shadowOf(act.getApplication()).checkActivities(true); // no store app
        click(menu(R.id.menu_rateG, "ktd01"), BUTTON_POSITIVE);
        assertEquals(act.getString(R.string.toast_no_market), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Resets the timer, then selects the given seconds as a new time; the rating test treats each
     * call as one chance for the prompt to appear.
     */
    private void start(long seconds) {
        act.findViewById(R.id.timer_btn_reset).performClick();
        act.onTimeSelected(seconds, null);
        idle();
    }

    @Test // rule: maybeShowRatingDialog needs > 3 min, >= 7 days and >= 5 uses, and shows once
    public void ratingPromptConditions() throws Exception {
        launch(5, 7 * DAY);
        start(180); // exactly 3 min: too short
        assertNull(dialog("ktd07"));
        // Uses drop to 4, one below the threshold, while the age stays at exactly 7 days.
        sp().edit().putInt("prf_4", 4).commit();
        start(181);
        assertNull(dialog("ktd07"));
        // Uses are back at 5 but first use is one minute short of 7 days, so only the age rule
        // blocks the prompt.
        sp().edit().putInt("prf_4", 5).putLong("prf_7", System.currentTimeMillis() - 7 * DAY + 60000).commit();
        start(181);
        assertNull(dialog("ktd07"));
        // Now 181 s, 5 uses and exactly 7 days: every condition holds at its boundary and the
        // prompt appears.
        sp().edit().putLong("prf_7", System.currentTimeMillis() - 7 * DAY).commit();
        start(181);
        AlertDialog prompt = (AlertDialog) dialog("ktd07");
        assertTrue(prompt.isShowing());
        // Declining dismisses the prompt and must also clear actionPending, as the next assertion
        // checks.
        click(prompt, BUTTON_NEGATIVE);
        assertNull(dialog("ktd07"));
        assertFalse(act.actionPending);
        start(181); // only once
        assertNull(dialog("ktd07"));
    }

    @Test
    public void helpPagesThroughAssets() throws Exception {
        launch(1, 0);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        idle();
        Dialog d = dialog("ktd08");
        assertTrue(d.isShowing());
        WebView web = d.findViewById(R.id.lin_help_webView);
        android.view.View prev = d.findViewById(R.id.lin_help_btn_prev), next = d.findViewById(R.id.lin_help_btn_next);
        // The help dialog is expected to have three pages: for each one the loop records its URL,
        // checks prev is enabled on all but the first and next on all but the last, then steps
        // forward.
        String[] pages = new String[3];
        for (int i = 0; i < 3; i++) {
            pages[i] = shadowOf(web).getLastLoadedUrl();
            assertEquals(i > 0, prev.isEnabled());
            assertEquals(i < 2, next.isEnabled());
            assertTrue(pages[i].startsWith("file:///android_asset/"));
            act.getAssets().open(pages[i].substring(22)).close();
            next.performClick();
        }
        // The third click on next, made on the last page, leaves the loaded page unchanged.
        assertEquals(pages[2], shadowOf(web).getLastLoadedUrl());
        prev.performClick();
        assertEquals(pages[1], shadowOf(web).getLastLoadedUrl());
        // Neighbouring pages must differ, so next and prev really moved.
        assertFalse(pages[0].equals(pages[1]) || pages[1].equals(pages[2]));
        d.findViewById(R.id.lin_help_btn_done).performClick();
        idle();
        assertFalse(d.isShowing());
        // Done must remove the fragment, not just hide its dialog.
        assertNull(act.getSupportFragmentManager().findFragmentByTag("ktd08"));
    }

    @Test
    public void feedbackSendsMailWithVersionLine() throws Exception {
        launch(1, 0);
        click(menu(R.id.menu_feedback, "ktd05"), BUTTON_POSITIVE);
        Intent mail = chosen(shadowOf(act).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body must start with the bracketed version line, and that first line must also
        // name the device.
        assertTrue(text, text.startsWith("[App-version=1.0/1;API-level="));
        assertTrue(text, text.split("\n")[0].contains("Device="));

        // As with rate, unresolvable intents now fail, so the positive button shows the no-client
        // toast.
        shadowOf(act.getApplication()).checkActivities(true); // no e-mail app
        click(menu(R.id.menu_feedback, "ktd05"), BUTTON_POSITIVE);
        assertEquals(act.getString(R.string.toast_no_email_client), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAsksThenStopsTimerAndCloses() throws Exception {
        launch(1, 0);
        // Creates the service before a timer is started; the test then expects one scheduled alarm
        // and one notification.
        Robolectric.buildService(KTimerSvc.class).create();
        act.onTimeSelected(60, null);
        idle();
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        assertEquals(1, shadowOf(nm).size());

        // The question appears because a timer is running; its skip box is checked before
        // confirming.
        AlertDialog ask = menu(R.id.menu_exit, "ktd06");
        ((CheckBox) ask.findViewById(R.id.btnSkip)).setChecked(true);
        click(ask, BUTTON_POSITIVE);
        // After confirming, the timer is inactive, its alarm and notification are gone and the
        // activity is finishing.
        TimerController timers = ((KTimerApp) act.getApplication()).getRepository();
        assertFalse(timers.isActive());
        assertNull(shadowOf(am).getNextScheduledAlarm());
        assertEquals(0, shadowOf(nm).size());
        assertTrue(act.isFinishing());
        // The default of true means only a stored false passes, not a missing key.
        assertFalse(sp().getBoolean("prf_13", true));
    }

    @Test // rules: exit without asking when idle or when confirm-exit is off; cancel with the skip box clears it
    public void exitRules() throws Exception {
        launch(1, 0);
        // A running timer makes exit ask first.
        act.onTimeSelected(60, null);
        idle();
        AlertDialog ask = menu(R.id.menu_exit, "ktd06");
        ((CheckBox) ask.findViewById(R.id.btnSkip)).setChecked(true);
        // Cancelling with the skip box checked still stores prf_13 as false, but leaves the timer
        // running and the activity open.
        click(ask, BUTTON_NEGATIVE);
        assertFalse(sp().getBoolean("prf_13", true));
        assertTrue(((KTimerApp) act.getApplication()).getRepository().isActive());
        assertFalse(act.isFinishing());
        assertNull(menu(R.id.menu_exit, "ktd06")); // confirm-exit off: no question
        assertTrue(act.isFinishing());
        // Exiting without the question still stops the timer.
        assertFalse(((KTimerApp) act.getApplication()).getRepository().isActive());

        launch(1, 0); // idle timer, confirm-exit back on
        sp().edit().putBoolean("prf_13", true).commit();
        // Nothing is running after the fresh launch, so no question is shown and the activity
        // finishes at once.
        assertNull(menu(R.id.menu_exit, "ktd06"));
        assertTrue(act.isFinishing());
    }

    @Test // rule: each dialog clears actionPending when it goes, so the menu works again
    public void dialogsReleaseTheMenu() throws Exception {
        launch(1, 0);
        // The rate and feedback items pair with their dialog tags by index.
        int[] items = { R.id.menu_rateG, R.id.menu_feedback };
        String[] tags = { "ktd01", "ktd05" };
        for (int i = 0; i < items.length; i++) {
            // Each item is opened and declined twice; the second menu call returns null, and click
            // then fails, if the first dialog left the menu blocked.
            click(menu(items[i], tags[i]), BUTTON_NEGATIVE);
            assertNull(act.getSupportFragmentManager().findFragmentByTag(tags[i]));
            click(menu(items[i], tags[i]), BUTTON_NEGATIVE);
        }
        act.onTimeSelected(60, null);
        idle();
        // Exit asks only while a timer runs, so one is started first.
        click(menu(R.id.menu_exit, "ktd06"), BUTTON_NEGATIVE);
        // cancel closes the dialog without any of its buttons, and must release the menu too.
        menu(R.id.menu_feedback, "ktd05").cancel();
        idle();
        assertFalse(act.actionPending);
        // The rate dialog opening again shows the menu answers after a cancel.
        assertNotNull(menu(R.id.menu_rateG, "ktd01"));
    }
}
