/*
 * Robolectric tests of the saved-times screens. Rows are inserted through the times content
 * provider. The list activity, the wide-screen list inside ActTimer, the detail activity and its
 * numpad are then driven by clicks and checked as plain text. Lists load asynchronously, so checks
 * go through waitFor, which polls a rendering of the list (listed) or of the database (rows) while
 * advancing the main looper. Each test starts from the three rows inserted in setUp, after the
 * static DbHelper instance is cleared. Detail screens are opened either from the list's own
 * intents or from intents built by record.
 */
package com.fenredor.ktimer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenredor.ktimer.KTimerApp;
import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimerDial;
import com.fenredor.ktimer.db.DbHelper;
import com.fenredor.ktimer.db.DbTimesContentProvider;
import com.fenredor.ktimer.db.TimeFormatter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimesListTest {
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        // The static instance field can outlive a single test while Robolectric gives each test a
        // new application, so it is closed and nulled here and a helper from an earlier test is
        // not reused.
        Field f = DbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((DbHelper) f.get(null)).close();
        f.set(null, null);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Ids follow insertion order (Tea, the unnamed row, Egg), which record(1, ...) and
        // record(3, ...) below rely on. The last_used values put the unnamed row first in the
        // default order: 3000000 > 2500000 > 2000000.
        add("Tea", 180, 3, 2500000L);
        // A null name is stored as SQL NULL; the list shows it as <no name> and rows() shows it as
        // null.
        add(null, 600, 7, 3000000L);
        add("Egg", 420, 5, 2000000L);
    }

    private void add(String name, int duration, int uses, long lastUsed) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("duration", duration);
        v.put("num_uses", uses);
        v.put("last_used", lastUsed);
        cr.insert(DbTimesContentProvider.CONTENT_URI, v);
    }

    /**
     * Polls up to 250 times until the supplier matches. Each round sleeps 10 ms of real time for
     * background work and runs 20 ms of main-looper tasks. If it never matches, after about 2.5 s
     * of sleeping the final assertEquals reports the last value seen.
     */
    private static void waitFor(String expected, Supplier<String> actual) throws InterruptedException {
        for (int i = 0; i < 250 && !expected.equals(actual.get()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(expected, actual.get());
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** Each row as "name duration xUses," as the list shows it. */
    private static String listed(Activity a) {
        ListView lv = list(a);
        String out = "";
        // The adapter check makes a list that has not loaded yet render as the empty string, so
        // waitFor keeps polling instead of throwing.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position,
            // independent of which rows the ListView has laid out.
            View row = lv.getAdapter().getView(i, null, lv);
            for (int id : new int[]{R.id.col_name, R.id.col_duration, R.id.col_num_uses}) {
                // The name gets no prefix, the duration a space and the use count " x", giving for
                // example "Tea 3:00 x3".
                out += (id == R.id.col_name ? "" : id == R.id.col_num_uses ? " x" : " ") + ((TextView) row.findViewById(id)).getText();
            }
            out += ",";
        }
        return out;
    }

    /** The list opened from the timer shows the saved times, coloured by scale; a tap starts one (long-press and Add: timeDetail). */
    @Test
    public void timesList() throws Exception {
        ActTimer timer = Robolectric.buildActivity(ActTimer.class).setup().get();
        timer.findViewById(R.id.timer_btn_list).performClick();
        // ActTimer starts the list for a result. The captured intent both builds the list activity
        // below and is handed back with the result, because Robolectric does not pass results
        // between separately built activities.
        ShadowActivity.IntentForResult open = shadowOf(timer).getNextStartedActivityForResult();
        assertEquals(ActTimesList.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(14, open.requestCode);

        ActTimesList act = Robolectric.buildActivity(ActTimesList.class, open.intent).setup().get();
        // Ordered by last_used descending: 3000000 (unnamed), 2500000 (Tea), 2000000 (Egg).
        waitFor("<no name> 10:00 x7,Tea 3:00 x3,Egg 7:00 x5,", () -> listed(act)); // default sort: last used
        ListView lv = list(act);
        // Position 1 is Tea. Its 180 s becomes 180000 ms for TimerDial.indexFor, and
        // computeFirst's colour for that index must be the background of the duration cell's
        // parent.
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals(TimeFormatter.formatLastUsed(2500000L), ((TextView) row.findViewById(R.id.col_last_used)).getText());
        int color = ((KTimerApp) act.getApplication()).getPrefs().getThemeSettings().computeFirst(TimerDial.indexFor(180000L));
        assertEquals(color, ((ColorDrawable) ((View) row.findViewById(R.id.col_duration).getParent()).getBackground()).getColor());

        // Tapping a row finishes the list with a result rather than starting the timer itself.
        // receiveResult then feeds that result to ActTimer, and idle runs what it posts.
        lv.performItemClick(row, 1, lv.getAdapter().getItemId(1));
        assertTrue(act.isFinishing());
        shadowOf(timer).receiveResult(open.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(timer);
    }

    /**
     * Timer state 0 must be running with 180000 ms, the tapped row's 180 s in milliseconds, and
     * its name must be the action bar title.
     */
    private static void assertStarted(ActTimer timer) {
        assertEquals("Tea", timer.getActionBar().getTitle().toString());
        assertTrue(((KTimerApp) timer.getApplication()).getRepository().getState(0).isRunning());
        assertEquals(180000L, ((KTimerApp) timer.getApplication()).getRepository().getState(0).getDuration());
    }

    /** On a wide screen the list beside the timer; long-press opens the detail as a dialog, tap starts, the use shows. */
    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void wideScreenList() throws Exception {
        // With the w960dp landscape qualifiers the list sits inside ActTimer itself, so
        // listed(timer) finds android.R.id.list in the timer's own layout.
        final ActTimer timer = Robolectric.buildActivity(ActTimer.class).setup().get();
        waitFor("<no name> 10:00 x7,Tea 3:00 x3,Egg 7:00 x5,", () -> listed(timer));
        ListView lv = list(timer);
        // Long-pressing position 2 (Egg) here starts no activity. The detail is instead a
        // TimesDetailFragment shown under the tag "dialog", and its OK both renames the row and
        // removes the fragment.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, lv.getAdapter().getItemId(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(timer).getNextStartedActivity());
        TimesDetailFragment dlg = (TimesDetailFragment) timer.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dlg.getDialog().findViewById(R.id.edit_val_name)).setText("Eggs");
        assertTrue(dlg.getDialog().findViewById(R.id.btn_ok).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(timer.getSupportFragmentManager().findFragmentByTag("dialog"));
        waitFor("<no name> 10:00 x7,Tea 3:00 x3,Eggs 7:00 x5,", () -> listed(timer));

        // The view argument is null here; position 1 is Tea. Tea then moves to the top with x4, so
        // the tap raised its use count and its last_used above the unnamed row's 3000000.
        lv.performItemClick(null, 1, lv.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(timer);
        waitFor("Tea 3:00 x4,<no name> 10:00 x7,Eggs 7:00 x5,", () -> listed(timer));
    }

    /** Each sort order and filter, a blank name counting as unnamed; both remembered on the next start. */
    @Test
    public void sortAndFilterRemembered() throws Exception {
        // A one-space name with last_used -1 sorts last by last used, is displayed as <no name>
        // and is counted as unnamed by the filter.
        add(" ", 900, 9, -1L);
        ActivityController<ActTimesList> c = Robolectric.buildActivity(ActTimesList.class).setup();
        final ActTimesList act = c.get();
        waitFor("<no name> 10:00 x7,Tea 3:00 x3,Egg 7:00 x5,<no name> 15:00 x9,", () -> listed(act));
        Spinner sort = (Spinner) act.findViewById(R.id.times_list_sort_spinner);
        // Indexed by spinner position. Position 2 orders by duration descending (900, 600, 420,
        // 180 seconds).
        String[] expect = {"<no name> 15:00 x9,Egg 7:00 x5,Tea 3:00 x3,<no name> 10:00 x7,", "",
                "<no name> 15:00 x9,<no name> 10:00 x7,Egg 7:00 x5,Tea 3:00 x3,",
                "Tea 3:00 x3,Egg 7:00 x5,<no name> 10:00 x7,<no name> 15:00 x9,"};
        // Only positions 0, 2 and 3 are checked. The loop ends on 3, which the relaunched activity
        // must report as its selection.
        for (int i : new int[]{0, 2, 3}) {
            sort.setSelection(i);
            waitFor(expect[i], () -> listed(act));
        }
        act.findViewById(R.id.list_radio_named).performClick();
        waitFor("Tea 3:00 x3,Egg 7:00 x5,", () -> listed(act));
        act.findViewById(R.id.list_radio_unnamed).performClick();
        waitFor("<no name> 10:00 x7,<no name> 15:00 x9,", () -> listed(act));
        // The sort choice and the unnamed filter must survive a full destroy and a fresh launch of
        // the activity.
        c.pause().stop().destroy();

        final ActTimesList again = Robolectric.buildActivity(ActTimesList.class).setup().get();
        waitFor("<no name> 10:00 x7,<no name> 15:00 x9,", () -> listed(again));
        assertEquals(3, ((Spinner) again.findViewById(R.id.times_list_sort_spinner)).getSelectedItemPosition());
        assertTrue(((RadioButton) again.findViewById(R.id.list_radio_unnamed)).isChecked());
    }

    /** The numpad's h:mm:ss, with * after the focused field. */
    private static String hms(Activity a) {
        String out = "";
        for (int id : new int[]{R.id.et_hours, R.id.et_minutes, R.id.et_seconds}) {
            TextView t = (TextView) a.findViewById(id);
            // Gives, for example, "1*:02:05" when hours have focus.
            out += (out.isEmpty() ? "" : ":") + t.getText() + (t.isFocused() ? "*" : "");
        }
        return out;
    }

    /** Clicks the views in turn and returns hms. */
    private static String click(Activity a, int... ids) {
        for (int id : ids) {
            assertTrue(a.findViewById(id).performClick());
            // The 50 ms of looper time lets work posted by the click run before the next click or
            // the read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return hms(a);
    }

    private ActTimesDetail detail(Intent intent) {
        return Robolectric.buildActivity(ActTimesDetail.class, intent).setup().get();
    }

    /** Edit a row from its long-press and add one with Add; OK stores them and the list shows the change. */
    @Test
    public void timeDetail() throws Exception {
        ActivityController<ActTimesList> c = Robolectric.buildActivity(ActTimesList.class).setup();
        final ActTimesList act = c.get();
        final ListView lv = list(act);
        waitFor("<no name> 10:00 x7,Tea 3:00 x3,Egg 7:00 x5,", () -> listed(act));
        // Position 1 is Tea. The long-press starts ActTimesDetail, which is built from the
        // captured intent, and the list is paused and stopped as it would be behind it.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, lv.getAdapter().getItemId(1));
        ActTimesDetail d = detail(shadowOf(act).getNextStartedActivity());
        c.pause().stop();
        EditText name = (EditText) d.findViewById(R.id.edit_val_name);
        assertEquals("Tea", name.getText().toString());
        assertEquals("0:03:00", hms(d));
        name.setText("Green tea");
        // Minutes up turns 0:03:00 into 0:04:00, shown as 4:00 once the list resumes and reloads.
        click(d, R.id.btn_minutes_up, R.id.btn_ok);
        assertTrue(d.isFinishing());
        c.restart().resume();
        waitFor("<no name> 10:00 x7,Green tea 4:00 x3,Egg 7:00 x5,", () -> listed(act));

        act.findViewById(R.id.btn_add).performClick();
        d = detail(shadowOf(act).getNextStartedActivity());
        name = (EditText) d.findViewById(R.id.edit_val_name);
        // Add opens an empty record with no delete button. OK stays disabled until the name has
        // non-blank text, which the "  " case checks.
        assertEquals("", name.getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.btn_delete).getVisibility());
        assertFalse(d.findViewById(R.id.btn_ok).isEnabled());
        name.setText("  ");
        assertFalse(d.findViewById(R.id.btn_ok).isEnabled());
        name.setText("Rice");
        assertTrue(d.findViewById(R.id.btn_ok).isEnabled());
        d.findViewById(R.id.et_minutes).requestFocus();
        // With minutes focused, 1, 5, thirty and Done give 15:30, saved as a new row with zero
        // uses.
        click(d, R.id.button1, R.id.button5, R.id.button_thirty, R.id.buttonDone, R.id.btn_ok);
        waitFor("<no name> 10:00 x7,Green tea 4:00 x3,Egg 7:00 x5,Rice 15:30 x0,", () -> listed(act));
    }

    private String rows() {
        // Reads straight from the provider ordered by _id, so it checks stored data with no UI
        // involved; a NULL name is appended as "null".
        Cursor q = cr.query(DbTimesContentProvider.CONTENT_URI, new String[]{"name", "duration"}, null, null, "_id");
        StringBuilder sb = new StringBuilder();
        while (q.moveToNext()) sb.append(q.getString(0)).append(' ').append(q.getInt(1)).append(',');
        q.close();
        return sb.toString();
    }

    private Intent record(long id, String name, int seconds) {
        Bundle b = new Bundle();
        TimesDetailFragment.saveToBundle(b, id, name, seconds, -1, 0);
        return new Intent().putExtra("com.fenredor.ktimer.list_record", b);
    }

    /** Delete asks first (its Cancel keeps the row); Cancel changes nothing. */
    @Test
    public void detailDeleteAndCancel() throws Exception {
        // Id 3 is the Egg row from setUp. The confirmation's negative button keeps the activity
        // open; Cancel then finishes it, dropping the new name and the added hour.
        ActTimesDetail d = detail(record(3, "Egg", 420));
        click(d, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isFinishing());
        ((EditText) d.findViewById(R.id.edit_val_name)).setText("Boiled egg");
        click(d, R.id.btn_hour_up, R.id.btn_cancel);
        assertTrue(d.isFinishing());

        d = detail(record(1, "Tea", 180));
        click(d, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isFinishing());
        // Only Tea is gone, and Egg keeps its name and 420 s, so neither the declined delete nor
        // Cancel wrote anything.
        waitFor("null 600,Egg 420,", () -> rows());
    }

    /** NumpadFragment rules: digit entry and focus moves, up/down limits, left/right, backspace, 00/30, and the 1 s minimum. */
    @Test
    public void numpadFields() throws Exception {
        // Id -1 gives a record that OK adds as a new row. 3725 s is 1 h 2 min 5 s (3600 + 120 +
        // 5), shown as 1:02:05 with no field focused.
        ActTimesDetail d = detail(record(-1, "Zero", 3725));
        assertEquals("1:02:05", hms(d));
        assertEquals("1*:02:05", click(d, R.id.buttonLeft));
        int up = R.id.btn_hour_up, down = R.id.btn_hour_down, sDown = R.id.btn_seconds_down;
        // Four ups take hours from 1 to 4; five downs stop at 0 rather than going below.
        assertEquals("4*:02:05", click(d, up, up, up, up));
        assertEquals("0*:02:05", click(d, down, down, down, down, down));
        // Seconds down goes from 05 to 00 in five steps and wraps to 59 on the sixth without
        // borrowing from minutes. It also moves focus to seconds.
        assertEquals("0:02:59*", click(d, sDown, sDown, sDown, sDown, sDown, sDown));
        d.findViewById(R.id.et_hours).requestFocus();
        assertEquals("0*:02:59", click(d, R.id.button6, R.id.button_thirty));
        // A digit in hours moves focus to minutes. Two digits in minutes (59) then move it on to
        // seconds.
        assertEquals("3:02*:59", click(d, R.id.button3));
        assertEquals("3:59:59*", click(d, R.id.button5, R.id.button9));
        // Minutes up wraps 59 to 00 without carrying into hours.
        assertEquals("3:00*:59", click(d, R.id.btn_minutes_up));
        d.findViewById(R.id.et_seconds).requestFocus();
        assertEquals("3:00:00*", click(d, R.id.button7, R.id.button8, R.id.button_bkspc));
        assertEquals("0*:00:00", click(d, R.id.button_bkspc));
        // Right stops at seconds instead of wrapping round.
        assertEquals("0:00:00*", click(d, R.id.buttonRight, R.id.buttonRight, R.id.buttonRight));
        assertEquals("0:30:00*", click(d, R.id.buttonLeft, R.id.buttonLeft, R.id.button_thirty, R.id.buttonRight, R.id.button_thirty));
        assertEquals("0:00:00*", click(d, R.id.buttonLeft, R.id.button_dzero));
        // Done hides the key grid; focusing a field shows it again.
        click(d, R.id.buttonDone);
        assertEquals(View.GONE, d.findViewById(R.id.numpad_key_grid).getVisibility());
        d.findViewById(R.id.et_seconds).requestFocus();
        assertEquals(View.VISIBLE, d.findViewById(R.id.numpad_key_grid).getVisibility());
        // OK on 0:00:00 stores 1 s, the minimum, as the last row ("Zero 1") shows.
        click(d, R.id.btn_ok);
        waitFor("Tea 180,null 600,Egg 420,Zero 1,", () -> rows());
    }
}
