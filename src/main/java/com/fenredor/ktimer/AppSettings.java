package com.fenredor.ktimer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.fenredor.base.IdleTaskQueue;
import com.fenredor.ktimer.ui.BaseMetrics;
import com.fenredor.ktimer.ui.ThemePalette;
import com.fenredor.ktimer.ui.ThemeStyle;

/**
 * App-wide preferences and acts as a single state bridge
 *
 */
public final class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys for preferences
     */
    public static final String[] prefKeys = {
            "prf_0",     // 0, integer, theme format index
            "prf_1",     // 1, integer, disc theme index
            "prf_2",     // 2, integer, base theme index
            "prf_3",     // 3, enum, screen mode
            "prf_4",     // 4, integer, number of timers executed
            "prf_5",     // 5, index of timeout before timer returns to previous screen after timer finishes
            "prf_6",     // 6, Uri of selected alarm sound
            "prf_7",     // 7, timestamp
            "prf_8",     // 8, keep awake
            "prf_9",     // 9, rating prompt shown
            "prf_10",    // 10, auto dim
            "prf_11",    // 11, legacy index into theme
            "prf_12",    // 12, sound
            "prf_13",    // 13, confirm exit
            "prf_14",    // 14, sound even when the ringer is not normal
            "prf_15",    // 15, notifications
            "prf_16",    // 16
            "prf_17",    // 17
            "prf_18",    // 18
            "prf_19",    // 19
            "prf_20",    // 20
            "prf_21",    // 21, last label
            "prf_22",    // 22, mute all
            "prf_23",    // 23
            "prf_24",    // 24
            "prf_25",    // 25, vibrate
            "prf_26",    // 26, show progress
    };
    /**
     * Default settings value for theme
     * @deprecated
     */
    @Deprecated
    public static final ThemeStyle defaultTheme = ThemeStyle.CURRENT_THEME;
    /**
     * Default settings value for screen mode
     */
    private static final ScreenMode defaultScreenMode = ScreenMode.AUTO_OFF;
    /**
     * selectable alarm timeouts in milliseconds
     */
    private static final long[] timeoutsMillis = {0, 10L * 1000L, 2L * 60L * 1000L};
    /**
     * order in which to load keys
     */
    private static final int[] loadOrder = {0, 1, 2, 4, 3, 5, 6, 12, 13, 14, 15, 21, 22, 25, 26};
    /**
     * convenience reference back to context for other uses
     */
    private final Context appContext;
    /**
     * default shared preferences
     */
    private final SharedPreferences prefs;
    /**
     * tracking for themes
     */
    private final ThemePalette themeSettings = new ThemePalette();
    /**
     * receiver of statistics
     */
    private final TimerCallbacks statistics;
    /**
     * timeout in milliseconds, if this value is 0 means keep alarm alert on until dismissed by user.
     */
    private long timeoutMillis = 0;

    /**
     * auto dim on/off
     */
    private boolean autoDim;
    /**
     * show notifications on/off
     */
    private boolean notificationsEnabled;
    /**
     * play sounds on/off
     */
    private boolean soundEnabled;
    /**
     * sound the alarm even when the ringer is silent or on vibrate
     */
    private boolean ignoreRingerMode;
    /**
     * theme format index
     */
    private int themeIndex;
    /**
     * mute all on/off; its inverse is reported to statistics as screen-on state
     */
    private boolean muteAll = true;
    /**
     * vibrate on/off
     */
    private boolean vibrate = true;
    /**
     * last timer label, "unknown" if set without a value.
     */
    private String lastLabel;
    /**
     * screen mode
     */
    private ScreenMode screenMode;
    /**
     * in ms, stored timestamp, never later than the moment it was read.
     */
    private long timestamp;
    /**
     * number of timers executed
     */
    private int counter;
    /**
     * show progress tick marks on/off
     */
    private boolean showProgress = true;
    /**
     * ask before exiting while a timer is active
     */
    private boolean confirmExit;
    /**
     * rating prompt already shown
     */
    private boolean ratingShown;
    /**
     * theme used for controlling both wallpaper and dial color
     */
    @Deprecated
    private ThemeStyle currentTheme;
    /**
     * keep screen awake on/off
     */
    private boolean keepAwake;
    /**
     * value of Uri alarm that is selected for playing upon timer expiration
     */
    private Uri alarmUri;
    /**
     * used to batch setting edits together if making multiple changes at same time.
     */
    private SharedPreferences.Editor batchEditor;
    /**
     * project event bus
     */
    private EventBus stateNotifier;
    /**
     * If currently in batch mode of edits.
     */
    private boolean batching = true;

    /**
     * constructor. creates wrapper holding info of default shared preferences
     *
     * @param app the main holder object for application resources on application level
     */
    AppSettings(final KTimerApp app) {
        // Kept so that shouldAlert can reach the audio service after construction.
        appContext = app.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        stateNotifier = app.getEventBus();
        statistics = app.getAnalytics();
        // Everything is loaded before the change listener is registered, so the loads made here
        // never post theming events.
        loadAll();

        // Analytics may be absent; when it is null, no screen state is reported from here.
        if (statistics != null) {
            IdleTaskQueue.getInstance().enqueue(new ScreenStateReporter(this, statistics));
        }

        // Batching stays on after construction, so setter edits collect in one editor until
        // endBatch is called.
        beginBatch();
        // Registered last, after loadAll, so that edits queued during loading do not call back
        // into a half-built object.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * simple wrapper to try to read an int from shared preferences
     *
     * @param key      the key of the int
     * @param defValue the default value to be returned if the stored value can't be retrieved.
     * @param min      the minium value to return
     * @param max      the maximum value to return
     * @return an int value which is between min and max inclusive, and generally either the
     * default or the value of the preference.
     */
    public static int readInt(SharedPreferences prefs, String key, int defValue, int min, int max) {
        // A value stored under another type gives a ClassCastException, and the default is used
        // instead.
        int result = defValue;
        try {
            result = prefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            // keep default
        }
        // The result is clamped to min..max, even when it came from the default, so callers may
        // use it directly as an array index.
        if (result < min) {
            result = min;
        } else if (result > max) {
            result = max;
        }
        return result;
    }

    /**
     * simple wrapper to try to read an int stored as a String in shared preferences.
     * if the stored value can't be parsed, falls back to the default, and then to mn.
     *
     * @param key      the key of the int
     * @param defValue the default value to be returned if the stored value can't be retrieved.
     * @param mn      the minium value to return
     * @param mx      the maximum value to return
     * @return an int value which is between mn and mx inclusive, and generally either the
     * default or the value of the preference.
     */
    public static int readIntOrString(SharedPreferences prefs, String key, String defValue, int mn, int mx) {
        // The value is read as a string because these keys are written with putString, as
        // migrateTheme does.
        String tmpString = defValue;
        try {
            tmpString = prefs.getString(key, defValue);
        } catch (ClassCastException e) {
            // keep default
        }

        int result;
        try {
            result = Integer.parseInt(tmpString);
        } catch (NumberFormatException e) {
            // An unparsable stored value falls back to the default, and an unparsable default
            // falls back to mn.
            try {
                result = Integer.parseInt(defValue);
            } catch (NumberFormatException f) {
                result = mn;
            }
        }

        // Clamped like readInt; for example, "9" with mn 0 and mx 3 gives 3.
        if (result < mn) {
            result = mn;
        } else if (result > mx) {
            result = mx;
        }
        return result;
    }

    /**
     * convenience wrapper to handle reading a long preference from shared preferences
     *
     * @param id      the preference key of the long value
     * @param defVal  the default value to be returned if no value is found
     * @param minimum the minimum value to return.
     * @param maximum the maximum value to return.
     * @return a long value which is between minimum and maximum (inclusive), and generally is same
     * as default if preference is not found.
     */
    static long readLong(SharedPreferences prefs, String id, long defVal, long minimum, long maximum) {
        long val;
        try {
            // The default is also clamped, so a defVal outside minimum..maximum is never returned
            // unchanged.
            val = prefs.getLong(id, defVal); //NOSONAR
        } catch (ClassCastException e) {
            val = defVal;
        }
        if (val < minimum) val = minimum;
        else if (val > maximum) val = maximum;
        return val;
    }

    /**
     * convenience wrapper for storing the theme format index
     *
     * @param index the theme index to be stored
     */
    @SuppressLint("CommitPrefEdits")
    private void setThemeIndex(int index) {
        themeIndex = index;
        // While batching, this edit sits in the shared batch editor and is written only when
        // endBatch runs.
        SharedPreferences.Editor edits = getEditor();
        edits.putInt(prefKeys[0], themeIndex);
        if (!batching) applyEditor(edits);
    }

    /**
     * load a preference value, used either after prefs are migrated or in response to a changed preference event
     */
    private void loadPreference(int index, boolean udpateUI) {
        // loadAll and the change listener both rely on prefs being set before any load.
        if (prefs == null) {
            throw new IllegalStateException();
        }
        switch (index) {
            case 1:
                // The disc index is kept to 0..1 and the theme index to 0..3. A stored value out
                // of range is clamped and not rejected.
                int disc = readIntOrString(prefs, prefKeys[1], Integer.toString(0), 0, 1);
                themeSettings.setDisc(disc);
                // UI events are posted only for reloads caused by a changed preference, never
                // during the first load.
                if (udpateUI && stateNotifier != null)
                    stateNotifier.post(EventBus.TimerEvent.STATE_THEMING, null, null);
                break;
            case 2:
                int theme = readIntOrString(prefs, prefKeys[2], Integer.toString(0), 0, 3);
                themeSettings.setTheme(theme);
                if (udpateUI && stateNotifier != null)
                    stateNotifier.post(EventBus.TimerEvent.STATE_THEMING, null, null);
                break;
            case 0:
                themeIndex = readInt(prefs, prefKeys[0], 0, 0, 7);
                break;
            case 3:
                // A clamped ordinal cannot index past the end of ScreenMode.values(), even if the
                // stored value is out of range.
                screenMode = ScreenMode.values()[readInt(prefs, prefKeys[3], defaultScreenMode.ordinal(), 0, ScreenMode.values().length - 1)];
                break;
            case 4:
                counter = readInt(prefs, prefKeys[4], 0, 0, 1000000);
                break;
            case 5:
                // The stored value picks an entry of timeoutsMillis. The default "2" selects two
                // minutes, and 0 means the alert stays on until dismissed.
                timeoutMillis = timeoutsMillis[readIntOrString(prefs, prefKeys[5], "2", 0, timeoutsMillis.length - 1)];
                break;
            case 7:
                // stored timestamp is kept between a fixed lower bound and the current time
                long now = System.currentTimeMillis();
                // The default is now, and the upper bound is now, so a timestamp stored in the
                // future is pulled back to the current time.
                timestamp = readLong(prefs, prefKeys[7], now, 1351728000000L, now);
                break;
            case 6:
                String tmpAlarm = prefs.getString(prefKeys[6], "alarm_alert");  // default is system default alarm sound
                // The sentinel "alarm_alert" maps to the system default alarm, and an empty string
                // means no sound.
                if ("alarm_alert".equals(tmpAlarm)) {
                    alarmUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                } else if ((tmpAlarm == null) || tmpAlarm.equals("")) {
                    alarmUri = null;
                } else {
                    alarmUri = Uri.parse(tmpAlarm);
                }
                break;
            case 8:
                keepAwake = prefs.getBoolean(prefKeys[8], false);
                break;
            case 22:
                muteAll = prefs.getBoolean(prefKeys[22], true);
                // Analytics may be absent, as in the constructor.
                if (statistics != null) {
                    statistics.setScreenOn(!muteAll);
                }
                break;
            case 21:
                // The default label is the string "0", not "unknown"; "unknown" is used only by
                // setLastLabel.
                lastLabel = prefs.getString(prefKeys[21], Integer.toString(0));
                break;
            case 12:
                soundEnabled = prefs.getBoolean(prefKeys[12], true);
                break;
            case 13:
                confirmExit = prefs.getBoolean(prefKeys[13], true);
                break;
            case 14:
                ignoreRingerMode = prefs.getBoolean(prefKeys[14], true);
                break;
            case 15:
                notificationsEnabled = prefs.getBoolean(prefKeys[15], true);
                break;
            case 25:
                vibrate = prefs.getBoolean(prefKeys[25], true);
                break;
            case 26:
                showProgress = prefs.getBoolean(prefKeys[26], true);
                break;
            default:
                // Keys that are not handled here are ignored. This covers changes written to keys
                // such as prf_10 and prf_11.
                Log.w("", "Unknow preference requested for load, ignored");
        }
    }

    static public void applyEditor(final SharedPreferences.Editor editor) {
        EditorCompat.apply(editor);
    }

    /**
     * callback for changed shared preference. if this preference is an expected one, will reload it.
     */
    private void loadKey(String key) {
        // Only keys of the form "prf_" plus a suffix are handled; the suffix must parse as an int,
        // or the key is ignored.
        if (key.length() >= 4 + 1 && "prf_".regionMatches(0, key, 0, "prf_".length())) {
            try {
                // The number after "prf_" is the index into prefKeys; for example, "prf_12"
                // reloads soundEnabled.
                loadPreference(Integer.parseInt(key.substring(4)), true);
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
    }

    /**
     * call loadPreference for each key (that it is done only once for each)
     */
    private void loadAll() {
        if (prefs == null) {
            throw new IllegalStateException();
        }
        // loadOrder places key 4 before key 3, and key 7 is left out because it is handled just
        // below.
        for (int idx : loadOrder) {
            loadPreference(idx, false);
        }
        long now = System.currentTimeMillis();
        timestamp = readLong(prefs, prefKeys[7], now, 1351728000000L, now);
        // A result equal to now means nothing earlier was stored, so the first-seen time is saved
        // through the batch editor.
        if (timestamp == now) saveTimestamp();
        autoDim = prefs.getBoolean(prefKeys[10], false);
        keepAwake = prefs.getBoolean(prefKeys[8], false);
        ratingShown = prefs.getBoolean(prefKeys[9], false);

        // Turning on auto dim forces keep awake on. This is written at once with its own editor,
        // not through the batch.
        if (autoDim && !keepAwake) {
            setKeepAwake(true);
        }

        // Theme format 7 is the current one. Index 0 means a fresh install that needs no
        // migration, but it is still marked as 7.
        if (themeIndex != 7) {
            if (themeIndex != 0) migrateTheme();
            setThemeIndex(7);
        }
    }

    /**
     * convert legacy theme format to current preferences.
     */
    private void migrateTheme() {
        // Legacy theme indices 1..6 are mapped from the old prf_11 style onto disc and theme
        // values.
        if ((themeIndex < 7) && (themeIndex != 0)) {
            int index = readIntOrString(prefs, prefKeys[11], Integer.toString(defaultTheme.ordinal()), 0, ThemeStyle.values().length - 1);
            currentTheme = ThemeStyle.values()[index];
            switch (currentTheme) {
                case STANDARD:
                    themeSettings.setDisc(1);
                    themeSettings.setTheme(0);
                    break;
                case TABLECLOTH:
                    themeSettings.setDisc(1);
                    themeSettings.setTheme(3);
                    break;
                default:
                    themeSettings.setDisc(0);
                    themeSettings.setTheme(0);
            }
            SharedPreferences.Editor edits = getEditor();
            // The stored disc comes from getSecond and the theme from getFirst, both written as
            // strings for readIntOrString.
            edits.putString(prefKeys[1], Integer.toString(themeSettings.getSecond()));
            edits.putString(prefKeys[2], Integer.toString(themeSettings.getFirst()));
            if (!batching) applyEditor(edits);
        }
    }

    /**
     * convenience wrapper to handle whether to perform a single edit or is part of a batch of edits
     */
    private SharedPreferences.Editor getEditor() {
        SharedPreferences.Editor editor;
        // While batching, every caller shares one editor, created lazily on first use.
        if (batching) {
            if (batchEditor == null) {
                batchEditor = prefs.edit();
            }
            editor = batchEditor;
        } else {
            editor = prefs.edit();
        }
        return editor;
    }

    /**
     * store timestamp into settings.
     */
    @SuppressLint("CommitPrefEdits")
    private void saveTimestamp() {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(prefKeys[7], timestamp);
        if (!batching) {
            applyEditor(editor);
        }
    }

    /**
     * called to set screen mode
     *
     * @param mode the screen mode to store
     */
    @SuppressLint("CommitPrefEdits")
    public void setScreenMode(ScreenMode mode) {
        this.screenMode = mode;
        // Screen mode, keep awake and flash always apply at once and bypass any open batch.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefKeys[3], mode.ordinal());
        applyEditor(editor);
    }

    /**
     * set name of the last timer label.
     *
     * @param label the string name of label of selected timer
     */
    @SuppressLint("CommitPrefEdits")
    public void setLastLabel(String label) {
        if (label == null) label = "unknown";
        // An unchanged label writes nothing.
        if (!label.equals(lastLabel)) {
            lastLabel = label;
            SharedPreferences.Editor editor = getEditor();
            editor.putString(prefKeys[21], lastLabel);

            if (!batching) {
                applyEditor(editor);
            }
        }
    }

    /**
     * set auto dim of screen
     *
     * @param val the value to set
     */
    @SuppressLint("CommitPrefEdits")
    public void setAutoDim(boolean val) {
        autoDim = val;
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(prefKeys[10], autoDim);
        if (!batching) {
            applyEditor(editor);
        }
    }

    /**
     * whether to ask before exiting while a timer is active
     *
     * @return boolean true if the exit dialog should ask
     */
    public boolean shouldConfirmExit() {
        return confirmExit;
    }

    public boolean isRatingShown() {
        return ratingShown;
    }

    @SuppressLint("CommitPrefEdits")
    public void setRatingShown(boolean shown) {
        ratingShown = shown;
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(prefKeys[9], ratingShown);
        if (!batching) {
            applyEditor(editor);
        }
    }

    /**
     * set keep awake value
     *
     * @param wakeOn toggle screen timer on and off
     */
    @SuppressLint("CommitPrefEdits")
    public void setKeepAwake(boolean wakeOn) {
        keepAwake = wakeOn;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKeys[8], keepAwake);
        applyEditor(editor);
    }

    /**
     * is sound enabled
     *
     * @return boolean true if should use sound ringer for timer alert
     */
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * set whether to ask before exiting while a timer is active
     *
     * @param confirm sets boolean of whether to ask
     */
    @SuppressLint("CommitPrefEdits")
    public void setConfirmExit(boolean confirm) {
        this.confirmExit = confirm;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKeys[13], confirm);
        applyEditor(editor);
    }

    /**
     * whether the alarm sounds even when the ringer is silent or on vibrate
     *
     * @return boolean true if the ringer mode is ignored
     */
    public boolean isIgnoreRingerMode() {
        return ignoreRingerMode;
    }

    /**
     * get whether keep sceen on is enabled.
     *
     * @return true if the screen should stay on
     */
    public boolean isKeepAwake() {
        return keepAwake;
    }

    /**
     * called to report the latest number of timers executed
     *
     * @return the latest count of timers executed
     */
    public int getCounter() {
        return counter;
    }

    /**
     * are progress markers shown on dial
     *
     * @return boolean true if showing progress markers on dial
     */
    public boolean isShowProgress() {
        return showProgress;
    }

    /**
     * get whether vibrate should be used upon timer completion
     *
     * @return boolean flag set to use vibrator on timer completion
     */
    public boolean isVibrate() {
        return vibrate;
    }

    /**
     * retrieve the stored time of the first use, saved when the settings were first loaded
     *
     * @return a long value of the stored system timestamp in milliseconds.
     */
    public long getFirstUseTime() {
        return timestamp;
    }

    /**
     * simple getter for current theme settings
     *
     * @return a BaseMetrics instance for this timer
     */
    public BaseMetrics getThemeSettings() {
        return themeSettings;
    }

    /**
     * gets the In milliseconds timeout value after timer finishes to return user to normal screen operationVal. If this value is 0 means to keep on screen until
     * user dismisses alarm.
     *
     * @return the timeout in milliseconds, or 0, if keep alarm screen on until dismissed by user
     */
    long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * get the tone used for alarm
     *
     * @return the uri of the alarm tone, or null if no tone is selected
     */
    Uri getAlarmUri() {
        return alarmUri;
    }

    /**
     * get screen mode
     *
     * @return the ScreenMode enum of this key
     */
    public ScreenMode getScreenMode() {
        return screenMode;
    }

    /**
     * checks the alarm timeout, the alarm tone and the ringer mode
     *
     * @return true if the timeout is 0, no alarm tone is set, or the led is disabled while the ringer is not in normal mode
     */
    public boolean shouldAlert() {
        AudioManager mgr = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // The result is true when the timeout is 0 or there is no tone. It is also true when an
        // audio manager exists, the led is off, and the ringer is not in normal mode.
        return (getTimeoutMillis() == 0L) || (getAlarmUri() == null) || (!((mgr == null) || isIgnoreRingerMode() || (mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)));
    }

    /**
     * begin making individual changes and putting them in preferences.
     */
    public void beginBatch() {
        batching = true;
    }

    /**
     * done making changes in batch, so commit to preferences
     */
    public void endBatch() {
        // The batch editor is applied once, then dropped, so later edits start a fresh one.
        if (batching) {
            batching = false;
            if (batchEditor != null) {
                applyEditor(batchEditor);
                batchEditor = null;
            }
        }
    }

    /**
     * implements interface method for responding to changed shared preferences by loading the new preference value
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Reached for edits this class makes itself as well, so its own fields are reloaded from
        // what it wrote.
        loadKey(key);
    }

    /**
     * update the number of timers executed
     */
    @SuppressLint("CommitPrefEdits")
    void incrementCounter() {
        // Loads clamp the counter at 1000000, but this increment does not.
        ++counter;
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(prefKeys[4], counter);
        if (!batching) {
            applyEditor(editor);
        }
    }

    /**
     * list of possible different modes of screen operationVal
     */
    public enum ScreenMode {
        STAY_ON, DIM, AUTO_OFF
    }

    /**
     * Idle task that reports screen and theme settings to statistics.
     */
    public static final class ScreenStateReporter implements IdleTaskQueue.IdleTask {
        private final AppSettings settings;
        private final TimerCallbacks callbacks;

        public ScreenStateReporter(final AppSettings settings, final TimerCallbacks callbacks) {
            this.settings = settings;
            this.callbacks = callbacks;
        }

        @Override
        public void run() {
            String mode;
            switch (settings.getScreenMode()) {
                case STAY_ON:
                    mode = "ON";
                    break;
                case DIM:
                    mode = "DIM";
                    break;
                case AUTO_OFF:
                    mode = "A_OFF";
                    break;
                default:
                    mode = "unknown";
                    break;
            }

            // Each entry of keys pairs with the value at the same position in vals; the timeout is
            // sent in whole seconds.
            int[] keys = new int[] {3, 7, 8, 6};
            String[] vals = new String[] {
                    mode, settings.themeSettings.getThemeName(), settings.themeSettings.getDiscName(), Long.toString(settings.getTimeoutMillis() / 1000L)
            };
            callbacks.trackSettings(keys, vals);
        }

        @Override
        public boolean isReady() {
            // Always ready, so the queue may run it on its first idle pass.
            return true;
        }
    }

}
