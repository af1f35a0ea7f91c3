/*
 * Owns one timer's state and moves it between statuses, broadcasting each change on the
 * application's EventBus and reporting it through TimerCallbacks. Public entry points delegate to
 * private transitions that first check the current status, so most calls made in the wrong state
 * do nothing; reset and alarm dismissal act whatever the status. The timeline arguments those
 * entry points take are not used. TimerState holds the status code, the configured duration and
 * the time left, computes live remaining time from SystemClock.elapsedRealtime while running, and
 * writes duration and name to shared preferences only after they change.
 */
package com.fenredor.ktimer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fenredor.ktimer.db.DbHelper;
import com.fenredor.ktimer.db.TimeRecorder;

public final class TimerController {

    private static final String tag = null;

    private final KTimerApp app;
    private final EventBus eventBus;
    private final TimerCallbacks callbacks;
    /**
     * The only TimerState; getState returns it whatever timeline is passed.
     */
    private TimerState state;
    // Starts more than 5 minutes back, so the first start counts even within 5 minutes of boot.
    private long lastAlertTime = -300001L;

    TimerController(KTimerApp application, TimerCallbacks callbacks) {
        this.app = application;
        this.eventBus = application.getEventBus();
        this.callbacks = callbacks;
        this.state = new TimerState(PreferenceManager.getDefaultSharedPreferences(application));
    }

    public static final class TimerState {

        private static final String PREF_MS_SECONDS = "com.fenredor.ktimer.ti0_m";
        private static final String PREF_NAME = "com.fenredor.ktimer.ti0_n";

        private final int flags;
        private final SharedPreferences prefs;
        private final String tag = null;
        /**
         * elapsedRealtime at the last start or resume; read only while status is 1 or 4.
         */
        private long resumedAt;
        /**
         * Status codes as the is* methods read them: 0 ready, 1 running, 2 paused, 3 finished; 4
         * also counts as active and as live in getRemainingMillis.
         */
        private int status;
        private long durationMillis;
        /**
         * While running, the time left as of resumedAt rather than now; pauseTimer folds the
         * elapsed part into it.
         */
        private long remainingMillis;
        private String name;
        /**
         * Set by applyDuration; saveTo writes nothing while it is false.
         */
        private boolean dirty;

        TimerState(SharedPreferences prefs) {
            this.flags = 0;
            this.status = 0;
            this.dirty = false;

            this.prefs = prefs;
            // Reads the saved duration through AppSettings, passing 240000 ms (four minutes) as
            // the default along with 1000 and 14400000; time left starts equal to it and status
            // starts ready.
            this.durationMillis = AppSettings.readLong(
                prefs,
                PREF_MS_SECONDS,
                240000L,
                1000L,
                14400000L
            );
            this.remainingMillis = this.durationMillis;
            this.name = prefs.getString(PREF_NAME, null);
        }

        @SuppressLint("CommitPrefEdits")
        public void saveTo(SharedPreferences sp) {
            // The flag is cleared only after the editor is handed to applyEditor, so an unchanged
            // state costs no write.
            if(this.dirty) {
                SharedPreferences.Editor e = sp.edit();
                e.putLong(PREF_MS_SECONDS, this.durationMillis);
                e.putString(PREF_NAME, this.name);
                AppSettings.applyEditor(e);
                this.dirty = false;
            }
        }

        public boolean isReady() {
            return this.status == 0;
        }

        public boolean isPaused() {
            return this.status == 2;
        }

        public boolean isFinished() {
            return this.status == 3;
        }

        public boolean isRunning() {
            return this.status == 1;
        }

        public boolean isActive() {
            return this.status == 1 || this.status == 4;
        }

        public long getDuration() {
            return this.durationMillis;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Ready and paused return the stored value; running (1 or 4) subtracts the time since
         * resumedAt, so 60000 stored and resumed 15000 ms ago gives 45000; finished and any other
         * code give 0. This running value keeps falling below zero until finishTimer changes the
         * status.
         */
        public long getRemainingMillis() {
            long t;
            switch(this.status) {
                case 0:
                case 2:
                    t = this.remainingMillis;
                    break;
                case 1:
                case 4:
                    t = this.remainingMillis - (SystemClock.elapsedRealtime() - this.resumedAt);
                    break;
                default:
                    t = 0L;
            }

            return t;
        }

        /**
         * Start is allowed from ready (new run) or paused (resume).
         */
        public boolean canStart() {
            return this.status == 0 || this.status == 2;
        }

        public void save() {
            this.saveTo(this.prefs);
        }
    }

    /**
     * Accepts a duration only when ready or paused and within 1 to 14400000 ms (four hours);
     * anything else returns silently. Sets duration and time left together, returns to ready,
     * marks the state for saving, then posts reset, a not-running state and the new duration, on
     * the RC variant of the millis event when rc is set.
     */
    private void applyDuration(long durationMillis, boolean rc, String name) {
        if((this.state.status == 0 || this.state.status == 2) && durationMillis > 0L && durationMillis <= 14400000L) {
            this.state.status = 0;
            this.state.dirty = true;
            state.durationMillis = this.state.remainingMillis = durationMillis;
            this.state.name = name;
            this.eventBus.post(EventBus.TimerEvent.EVENT_RESET, 0, null);
            this.eventBus.post(EventBus.TimerEvent.STATE_RUNS, 0, false);
            this.eventBus.post(rc ? EventBus.TimerEvent.STATE_MILLIS_RC : EventBus.TimerEvent.STATE_MILLIS, 0, durationMillis);
        }
    }

    /**
     * Alarm-stream volume of 0 or 1 counts as low; false when the audio service is unavailable.
     */
    private static boolean isVolumeLow(Context context) {
        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return audio != null && audio.getStreamVolume(AudioManager.STREAM_ALARM) <= 1;
    }

    private TimerState currentState() {
        return state;
    }

    /**
     * From ready it begins a new run from the full duration; from paused it resumes with the
     * stored time left untouched. Other statuses are ignored.
     */
    private void startTimer() {
        int oldStatus = this.state.status;
        if(oldStatus == 0 || oldStatus == 2) {
            AppSettings settings = this.app.getPrefs();
            if(oldStatus == 0) {
                this.callbacks.onStarted(state.getDuration());
                // Records the duration in whole seconds, truncating, so 90500 ms is stored as 90.
                TimeRecorder.record(DbHelper.getInstance(this.app), state.getName(), (int)(state.getDuration() / 1000L));
                long now = SystemClock.elapsedRealtime();
                // Starts within 300000 ms (five minutes) of the last counted start do not raise
                // the counter again.
                if(now - this.lastAlertTime > 300000L) {
                    this.lastAlertTime = now;
                    settings.incrementCounter();
                }
            } else {
                this.callbacks.onResumed();
            }

            // Status and resumedAt are set before the events are posted, so listeners that call
            // getRemainingMillis see the running value.
            this.state.status = 1;
            if(oldStatus == 0) {
                this.state.remainingMillis = this.state.durationMillis;
            }

            this.state.resumedAt = SystemClock.elapsedRealtime();
            this.eventBus.post(EventBus.TimerEvent.EVENT_START, 0, true);
            this.eventBus.post(EventBus.TimerEvent.STATE_RUNS, 0, true);
            // The warnings are shown only after the start events have gone out.
            if(settings.isVibrate() && isVolumeLow(this.app)) {
                Toast.makeText(this.app, R.string.toast_popup_lowvol, Toast.LENGTH_LONG).show();
                this.callbacks.trackPopup("low-volume", null);
            }

            if(settings.isShowProgress() && settings.shouldAlert()) {
                Toast.makeText(this.app, R.string.toast_popup_disabled_alarm, Toast.LENGTH_LONG).show();
                this.callbacks.trackPopup("disabled-alarm", null);
            }

        }
    }

    /**
     * Only from running. For example 60000 ms left at resume and paused 15000 ms later stores
     * 45000. The events follow the status change, so STATE_RUNS carries false and STATE_MILLIS
     * carries the frozen value.
     */
    private void pauseTimer() {
        if(this.state.status == 1) {
            this.state.status = 2;
            this.state.remainingMillis = this.state.remainingMillis - (SystemClock.elapsedRealtime() - this.state.resumedAt);
            this.eventBus.post(EventBus.TimerEvent.EVENT_PAUSE, 0, true);
            this.eventBus.post(EventBus.TimerEvent.STATE_RUNS, 0, this.state.isRunning());
            this.eventBus.post(EventBus.TimerEvent.STATE_MILLIS, 0, this.state.getRemainingMillis());
            this.callbacks.onPaused();
        }
    }

    /**
     * Acts from any status, including running or finished, and posts only the reset event.
     */
    private void resetTimer() {
        this.state.status = 0;
        this.state.remainingMillis = this.state.durationMillis;
        this.eventBus.post(EventBus.TimerEvent.EVENT_RESET, 0, null);
    }

    /**
     * Only from running; the time left becomes 0. The runs and millis events use filter null,
     * which reaches every listener of those events whatever filter it registered with, while the
     * stop-button event uses 0.
     */
    private void finishTimer() {
        switch(this.state.status) {
            case 1:
                this.state.status = 3;
                this.state.remainingMillis = 0L;
                this.eventBus.post(EventBus.TimerEvent.STATE_RUNS, null, false);
                this.eventBus.post(EventBus.TimerEvent.STATE_MILLIS, null, 0L);
                this.eventBus.post(EventBus.TimerEvent.STATE_SHOW_RING_STOP_BTN, 0, true);
                this.callbacks.onFinished();
            default:
        }
    }

    public long getRemainingMillis() {
        return this.state.getRemainingMillis();
    }

    public TimerState getState(int timeline) {
        return this.currentState();
    }

    public void configure(int timeline, long duration, boolean rc, String name) {
        this.applyDuration(duration, rc, name);
    }

    /**
     * Rotates the low eight bits of each char left by two and XORs with 0xAA, dropping higher
     * bits: 'A' (0x41) becomes 0x05, then 0xAF. Returns a new array of the same length.
     */
    public char[] transformChars(char[] input) {
        char[] output = new char[input.length];

        for(int i = input.length -1; i>= 0; i--) {
            output[i] = (char)((0xAA ^ ((input[i] << 2 & 0xFC | (input[i] & 0xC0) >> 6))));
        }

        return output;
    }

    public EventBus getEventBus() {
        return this.eventBus;
    }

    public void onStart(int timeline) {
        this.startTimer();
    }

    public void onReset() {
        this.resetTimer();
    }

    public void onPause(int timeline) {
        this.pauseTimer();
    }

    /**
     * From any status other than finished, it leaves status and time left as they are.
     */
    public void onAlarmDismissed() {
        // The old status is kept because the final runs and millis events are posted only when the
        // alarm was finished. Reset events are posted whatever the status.
        int s = this.state.status;
        if(this.state.status == 3) {
            this.state.status = 0;
            this.state.remainingMillis = this.state.durationMillis;
        }

        this.eventBus.post(EventBus.TimerEvent.EVENT_RESET, 0, null);
        this.eventBus.post(EventBus.TimerEvent.STATE_SHOW_RING_STOP_BTN, 0, false);
        if(s == 3) {
            this.eventBus.post(EventBus.TimerEvent.STATE_RUNS, 0, false);
            this.eventBus.post(EventBus.TimerEvent.STATE_MILLIS, 0, this.state.getDuration());
        }
    }

    public void onFinish(int timeline) {
        this.finishTimer();
    }

    public boolean isActive() {
        return this.state.isActive();
    }

    public boolean isRunning() {
        return this.state.isRunning();
    }

    public boolean isReady() {
        return this.state.isReady();
    }

}
