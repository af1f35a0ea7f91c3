/*
 * Hosts the kitchen timer screen: it wires the shared timer controller, its event bus, the
 * settings and the timer service to the window, the menu and the dialogs. Timer events arriving
 * through onEvent drive the action bar title, the lock-screen flag, the low-profile system UI, the
 * Stop Alarm button and the wake lock, which updateWakeLock derives from the saved screen mode.
 * The layout mode is fixed in onCreate from the layout and the screen width, and it decides
 * whether Times List records open as dialogs here. Several guards share state across callbacks:
 * actionPending stops a second dialog from starting, stateSaved blocks back-stack pops after the
 * state is saved, and resumed and dismissPending defer dialog dismissal until onResume. Deferred
 * start-up work and ad loading go onto the idle task queue once the timer has been displayed.
 */
package com.fenredor.ktimer.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.fenredor.base.IdleTaskQueue;
import com.fenredor.base.TypefaceCache;
import com.fenredor.androidlib.ui.HelpDialogFragment;
import com.fenredor.ktimer.AppSettings;
import com.fenredor.ktimer.EventBus;
import com.fenredor.ktimer.KTimerApp;
import com.fenredor.ktimer.KTimerSvc;
import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimerCallbacks;
import com.fenredor.ktimer.TimerController;

import io.fabric.sdk.android.Fabric;

/**
 * This is the host Activity for the Kitchen Timer application; in split layouts it also shows the details of the
 * Times List records.
 */
public final class ActTimer extends AppCompatActivity
        implements HelpDialogFragment.HelpLoggerProvider, EventBus.TimerEventListener, FragTimesList.TimesListListener,
        DisplayModeDialog.OnDisplayModeSelectedListener, LayoutParamsProvider, TimesDetailFragment.DetailListener {
    /** These are the observable events that we are interested in */
    private static final EventBus.TimerEvent[] observedStates = { EventBus.TimerEvent.STATE_RUNS,
            EventBus.TimerEvent.STATE_SHOW_RING_STOP_BTN, EventBus.TimerEvent.STATE_MILLIS };

    /** Encoded suffix of the ad identifier */
    private static final char suffixChars[] = { 'f', 'g', 'g', '\u00e4', '\u00e6', '\u00a7', '\u00a6', '\u00a7',
            '\u00e4', '&' };

    /**
     * Tags for every dialog this activity shows, looked up by index (0 display mode, 1 rating, 5
     * feedback, 6 exit, 7 prompt, 8 help, 9 welcome); dismissDialogs walks the whole array.
     */
    private static final String[] fragmentTags = { "ktd00", "ktd01", "ktd02", "ktd03", "ktd04", "ktd05", "ktd06",
            "ktd07", "ktd08", "ktd09", "ktd10" };

    /**
     * The layout has no primary fragment container, so Times List records are not shown as dialogs
     * here.
     */
    private static final int LAYOUT_MODE_PHONE = 0;

    /**
     * The layout has a primary container but the screen is narrower than 720 dp;
     * adjustLayoutParams widens views to the full screen width.
     */
    private static final int LAYOUT_MODE_SPLIT = 1;

    /**
     * The layout has a primary container and the screen is at least 720 dp wide.
     */
    private static final int LAYOUT_MODE_MASTER_DETAIL = 2;

    /** Is the Activity resumed? Dialogs are only dismissed while it is. */
    private boolean resumed = false;

    /**
     * Set when dismissDialogs is called while paused; onResume then repeats the dismissal.
     */
    private boolean dismissPending = false;

    /** The title currently shown in the action bar */
    private String currentTitle = null;

    /** {@code true}, once state has been saved. */
    private boolean stateSaved = false;

    /** Saved width */
    private int screenWidth;

    /** Saved height */
    private int screenHeight;

    /** The DPI */
    private int densityDpi;

    /** Density-independent pixel width */
    private int dpWidth;

    /** Density-independent pixel height */
    private int dpHeight;

    /** The timer size */
    private int timerSize;

    /**
     * One of the LAYOUT_MODE_ constants, set once in onCreate.
     */
    private int layoutMode;

    /** The interface for analytics */
    private TimerCallbacks analytics;

    /**
     * Told to expand or collapse when the Times List attaches or goes away.
     */
    private ExtendedClickActions callback;

    /**
     * The attached list, or null once onListAttached reports it gone.
     */
    private FragTimesList timesList;

    /** Creation time, used to report the start-up timing */
    private long startTimeMillis;

    /**
     * Only keeps the binder; onDestroy clears it and unbinds.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The cast holds because the service runs in this process and returns its LocalBinder.
            serviceBinder = (KTimerSvc.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
        }
    };

    /**
     * Event bus of the timer controller; listeners are added in onCreate and removed with the same
     * arguments in onDestroy.
     */
    private EventBus timerManager;

    /**
     * Application-wide timer controller; timer index 0 is the one whose name, state and duration
     * this screen reads.
     */
    private TimerController timers;

    /** Flag to track whether there is currently an alarm ringing */
    private boolean ringing = false;

    /** We need to prevent multiple asynchronous actions */
    boolean actionPending;

    /** Click handler of the Stop Alarm button */
    private View.OnClickListener stopAlarmListener = new View.OnClickListener() {
        @Override public void onClick(final View view) {
            // A dialog action that is still pending blocks the button, so one tap cannot overlap
            // another action.
            if (!actionPending) {
                switch (view.getId()) {
                case R.id.stopAlarm:
                    if (timerManager != null) {
                        timers.onAlarmDismissed();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Kept and reused, so the dialog is only shown again when it is not already showing.
     */
    private DisplayModeDialog displayDialog;

    /**
     * Application settings; onCreate opens a batch on them that onTimerDisplayed closes from the
     * idle queue.
     */
    private AppSettings prefs;

    /**
     * Created lazily in DIM mode and set to null after each release, so the next grab builds a new
     * lock.
     */
    private PowerManager.WakeLock wakeLock;

    /** In the split layout the given parameters get the full screen width, else {@code null} is returned. */
    @Override
    public ViewGroup.LayoutParams adjustLayoutParams(ViewGroup.LayoutParams params) {
        // The given object is changed in place and returned; callers treat null as a request to
        // keep their own parameters.
        if (layoutMode == LAYOUT_MODE_SPLIT) {
            params.width = screenWidth;
        } else {
            return null;
        }
        return params;
    }

    @Override
    public void onTimeSelected(final long millis, final String name) {
        // Pops the list screen, if one was pushed, before the chosen time starts.
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }

        // -1 means no time was chosen, so only the back stack is popped.
        if (millis != -1) {
            startTimer(millis, name);
        }
    }

    @Override
    public void onTimerChosen(final Bundle data) {
        // In phone mode nothing happens here; only split and master-detail layouts show the record
        // as a dialog.
        if (layoutMode != LAYOUT_MODE_PHONE && fragmentManager != null) {
            final TimesDetailFragment timesDetail = new TimesDetailFragment();
            timesDetail.setArguments(data);
            timesDetail.show(fragmentManager, "dialog");
        }
    }

    @Override
    @TargetApi(11)
    public void onEvent(final EventBus.TimerEvent ev, final Integer index, final Object value) {
        // The value is a Boolean for the two state events; STATE_MILLIS ignores it and reads the
        // name from timer 0.
        switch (ev) {
        case STATE_RUNS:
            final boolean isRunning = ((Boolean) value).booleanValue();
            final View rootView = getWindow().getDecorView();

            if (isRunning) {
                // A starting timer clears any pushed screens so the timer itself is visible,
                // unless the state has already been saved.
                popBackStackIfAllowed();
                // Lets the running timer show over the lock screen.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                maybeShowRatingDialog();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            } else {
                // While an alarm rings the flag stays set; updateAlarmUi clears it when the
                // ringing stops.
                if (!ringing) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                } // else only when the ringing timer is stopped
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
            // The wake lock is requested whenever the controller reports it is not ready, and
            // released otherwise.
            updateWakeLock(!timers.isReady());
            break;
        case STATE_SHOW_RING_STOP_BTN:
            // Remembered so a STATE_RUNS false event does not clear the lock-screen flag while the
            // alarm is still ringing.
            ringing = ((Boolean) value).booleanValue();

            updateAlarmUi(ringing);
            // Once the ringing stops, the screen no longer needs to be held on.
            if (!((Boolean) value).booleanValue()) {
                updateWakeLock(false);
            }
            break;
        case STATE_MILLIS:
            // The title displays the name of the first timer.
            currentTitle = timers.getState(0).getName();
            applyTitle(currentTitle);
            break;
        default:
            break;
        }
    }

    @Override
    public void onDisplayModeSelected(final AppSettings.ScreenMode mode) {
        // Saved first, because updateWakeLock reads the mode back from the settings.
        prefs.setScreenMode(mode);
        switch (mode) {
        case DIM:
            // The dim lock is only taken while the controller is not ready; when it is ready the
            // new mode takes effect on the next grab.
            if (!timers.isReady()) {
                updateWakeLock(true);
            }
            break;
        case STAY_ON:
            if (!timers.isReady()) {
                updateWakeLock(true);
            }
            // Unlike DIM, the window flag is set even when no timer is active.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            break;
        case AUTO_OFF:
            // Releases any lock and clears the keep-screen-on flag.
            updateWakeLock(false);
            break;
        default:
            break;
        }
    }

    @Override
    public void onListAttached(final FragTimesList list) {
        timesList = list;

        // A null list means the list went away, so the callback collapses.
        if (callback != null) {
            if (timesList != null) {
                callback.onExpand();
            } else {
                callback.onCollapse();
            }
        }
    }

    @Override
    public void onDone(final TimesDetailFragment detailFragment) {
        // In phone mode the detail is not shown here as a dialog, so there is nothing to dismiss.
        if (layoutMode != LAYOUT_MODE_PHONE) {
            detailFragment.dismiss();
        }
    }

    void setCallback(final ExtendedClickActions extCallback) {
        callback = extCallback;

        // A callback registered after the list attached still hears onExpand at once.
        if (callback != null && timesList != null) {
            callback.onExpand();
        }
    }

    @Override
    public void onDelete(final TimesDetailFragment detailFragment) {
        // Deletes the record first, then closes the detail just as Done does.
        detailFragment.deleteItem();
        onDone(detailFragment);
    }

    /**
     * Resets the guard so the next menu action or dialog can start.
     */
    void clearActionPending() {
        actionPending = false;
    }

    int getTimerSize() {
        return timerSize;
    }

    int getDensityDpi() {
        return densityDpi;
    }

    void showQuickHelp() {
        // The tag lookup keeps a second help dialog from opening while one is shown.
        if (getSupportFragmentManager().findFragmentByTag(fragmentTags[8]) == null) {
            HelpDialogFragment.newInstance(getResources().getString(R.string.quickhelp_title),
                    getResources().getStringArray(R.array.quickhelp_urls), "QuickTour").show(getSupportFragmentManager(), fragmentTags[8]);
        }
    }

    void exitApp() {
        // Resets the timers before finishing, so no timer remains active after exit.
        timers.onReset();
        TypefaceCache.clearCache();
        finish();
    }

    /** Runs the deferred start-up work once, and queues loading the ad. */
    void onTimerDisplayed() {
        // The first call reports the start-up timing, queues the end of the settings batch and
        // resumes the idle queue; later calls only queue the ad load.
        if (!initialized) {
            initialized = true;
            reportSessionTiming();
            IdleTaskQueue.getInstance().enqueue(new IdleTaskQueue.IdleTask() {
                @Override
                public void run() {
                    prefs.endBatch();
                }

                @Override
                public boolean isReady() {
                    return true;
                }
            });
            IdleTaskQueue.getInstance().resume();
        }
        // Queued on each call; loadAd checks initialized and adLoaded itself, so the banner is
        // built at most once.
        IdleTaskQueue.getInstance().enqueue(new IdleTaskQueue.IdleTask() {
            @Override
            public void run() {
                loadAd();
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });
    }

    AdBanner adView;

    private boolean initialized;

    private boolean adLoaded;

    /**
     * A null title falls back to the default title string; the subtitle is set to a fixed text
     * each time.
     */
    private void applyTitle(final String displayTitle) {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            if (displayTitle != null) {
                ab.setTitle(displayTitle);
            } else {
                ab.setTitle(R.string.activity_timer_title_sized);
            }
            ab.setSubtitle("Brightloaf");
        }
    }

    private void startTimer(final long millis, final String name) {
        // -1 means no time; otherwise timer 0 is configured with millis * 1000 (90 becomes 90000)
        // and started, and its name becomes the title.
        if (millis != -1) {
            timers.configure(0, millis * 1000, true, name);
            timers.onStart(0);
            currentTitle = name;
            applyTitle(currentTitle);
        }
    }

    private FragmentManager fragmentManager;

    /** {@code true} if the Activity was recreated from a saved state. */
    private boolean restored;

    /**
     * Manage the wake lock and the keep-screen-on flag.
     * 
     * @param grabWakeLock Keep the screen on as the screen mode setting asks for.
     */
    @SuppressLint("Wakelock")
    private void updateWakeLock(final boolean grabWakeLock) {
        // With null settings or a mode other than DIM and STAY_ON, a grab request changes nothing.
        if (grabWakeLock) {
            if (prefs != null) {
                switch (prefs.getScreenMode()) {
                case DIM:
                    // The dim wake lock, not the window flag, keeps the screen on in this mode.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    if (wakeLock == null) {
                        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
                        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                "KTAC");
                    }
                    // Wake locks are reference counted by default, so acquiring only when not held
                    // keeps a single release enough.
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                    break;
                case STAY_ON:
                    // Drops any dim lock from an earlier DIM mode before the window flag takes
                    // over.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                default:
                    break;
                }
            }
        } else {
            // Releases both mechanisms, whichever one was in use.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** This shows or hides the Stop Alarm button */
    private void updateAlarmUi(final boolean show) {
        if (show) {
            // The ringing alarm must show over the lock screen, and dialogs are dismissed so they
            // do not hide the Stop Alarm button.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            dismissDialogs();
            findViewById(R.id.stopAlarm).setVisibility(View.VISIBLE);
        } else {
            // The flag stays set while timer 0 still runs or is paused, as STATE_RUNS set it for
            // that timer.
            if (!timers.getState(0).isRunning() && !timers.getState(0).isPaused()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
            findViewById(R.id.stopAlarm).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the rating dialog once, after a long enough timer, a week after the reference time and at least five
     * counted uses.
     */
    private void maybeShowRatingDialog() {
        // Shows at most once, since the shown flag is stored before returning.
        if (prefs != null && !prefs.isRatingShown()) {
            final long currentTimeMillis = timers.getState(0).getDuration();
            // 180000 ms is three minutes; 7 * 24 * 3600 * 1000 = 604,800,000 ms is one week and
            // still fits in an int.
            if (currentTimeMillis > 180000 && (System.currentTimeMillis() - prefs.getFirstUseTime() >= 7 * 24 * 3600 * 1000)) {
                if (prefs.getCounter() >= 5) {
                    // The guard stays set until the prompt clears it or dismissDialogs resets it.
                    actionPending = true;
                    new UiPrompts().show(getSupportFragmentManager(), fragmentTags[7]);
                    prefs.setRatingShown(true);
                }
            }
        }
    }

    /** {@code NewApi} suppressed because the API level is checked before each call */
    @SuppressLint("NewApi")
    private void measureScreen() {
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int width, height;

        // getRealSize includes the system bars, so the size is that of the whole display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final android.graphics.Point size = new android.graphics.Point();
            display.getRealSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;

            // On API levels 14 to 16 the raw size comes from the getRawWidth and getRawHeight
            // methods through reflection; any exception leaves the metrics size in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    width = ((Integer) Display.class.getMethod("getRawWidth").invoke(display)).intValue();
                    height = ((Integer) Display.class.getMethod("getRawHeight").invoke(display)).intValue();
                } catch (final Exception e) {

                }
            }
        }
        screenWidth = width;
        screenHeight = height;

        densityDpi = displayMetrics.densityDpi;

        // dp = px * 160 / dpi; for example 1080 x 1920 px at 480 dpi gives 360 x 640 dp.
        if (densityDpi != 0) {
            dpWidth = screenWidth * DisplayMetrics.DENSITY_DEFAULT / densityDpi;
            dpHeight = screenHeight * DisplayMetrics.DENSITY_DEFAULT / densityDpi;
        } else {
            // With no density reported, 320 dpi (DENSITY_XHIGH) is assumed, so 1080 px becomes 540
            // dp.
            dpWidth = screenWidth * DisplayMetrics.DENSITY_DEFAULT / DisplayMetrics.DENSITY_XHIGH;
            dpHeight = screenHeight * DisplayMetrics.DENSITY_DEFAULT / DisplayMetrics.DENSITY_XHIGH;
        }

        final int maxWidth = getResources().getDimensionPixelSize(R.dimen.timer_max_size);

        // The timer size is the smaller screen side, limited to the maximum size and rounded down to an even number.
        timerSize = screenWidth > screenHeight ? screenHeight : screenWidth;
        timerSize = maxWidth > timerSize ? timerSize : maxWidth;
        // Clearing the low bit rounds down to an even value, e.g. 801 becomes 800; the minimum is
        // then 2.
        timerSize &= ~1;

        timerSize = timerSize < 2 ? 2 : timerSize;
    }

    /** This performs checks on the initial state of the application */
    private void checkInitialState() {
        // Not implemented
    }

    private String getAppVersion() {
        final PackageManager pm = getPackageManager();
        final String pkgName = getPackageName();

        // "0" is returned when the package manager or the package info is not available.
        String version = "0";
        if (pm != null && pkgName != null) {
            try {
                final PackageInfo info = pm.getPackageInfo(pkgName, 0);
                version = info.versionName;
            } catch (final PackageManager.NameNotFoundException e) {

            }
        }
        return version;
    }

    private KTimerSvc.LocalBinder serviceBinder;

    /** Dismisses all tagged dialogs, or defers that until the Activity is resumed. */
    private void dismissDialogs() {
        // Dismissing while paused could happen after the state is saved, so the work is deferred
        // to onResume.
        if (!resumed) {
            dismissPending = true;
        } else {
            dismissPending = false;
            // Whatever dialog held the guard is being closed, so the guard is cleared as well.
            actionPending = false;

            final FragmentManager manager = getSupportFragmentManager();
            if (manager != null) {
                for (final String tag : fragmentTags) {
                    final Fragment frag = manager.findFragmentByTag(tag);
                    if (frag != null && (frag instanceof DialogFragment)) {
                        // A dismissal that still fails is reported with the dialog's tag instead
                        // of crashing.
                        try {
                            ((DialogFragment) frag).dismiss();
                        } catch (final IllegalStateException ise) {
                            if (analytics != null) {
                                analytics.trackError("dismiss_dialog_fail", tag);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This method reports the start-up time of the session together with the display size, the maximum heap size and
     * whether the Activity was restored.
     * 
     * @see Runtime
     * @see DisplayMetrics
     */
    private final void reportSessionTiming() {
        // startTimeMillis is zeroed after reporting and in onStop, so each start reports at most
        // once.
        if (startTimeMillis != 0) {
            final long timeElapsedSeconds = (System.currentTimeMillis() - startTimeMillis);
            // The elapsed value is in milliseconds and the labels in seconds: 450 ms gives
            // "0.3-0.6", 1500 ms gives "1.0-2.0".
            final String timeElapsedRange = timeElapsedSeconds < 600 ? (timeElapsedSeconds < 300 ? "0.0-0.3" : "0.3-0.6")
                    : (timeElapsedSeconds < 2000 ? (timeElapsedSeconds < 1000 ? "0.6-1.0" : "1.0-2.0")
                            : (timeElapsedSeconds < 4000 ? "2.0-4.0" : (timeElapsedSeconds < 8000 ? "4.0-8.0" : "8.0+")));

            // Landscape sizes are written height first with an L, each number padded to four
            // places: 640 x 360 dp gives " 360 x 640 L".
            final String diagnostics = (dpHeight < dpWidth) ? (String.format("%4d", dpHeight) + " x"
                    + String.format("%4d", dpWidth) + " L")
                    : (String.format("%4d", dpWidth) + " x" + String.format("%4d", dpHeight));

            final Runtime runtimeObj = Runtime.getRuntime();
            final long ism = runtimeObj != null ? runtimeObj.maxMemory() : 0;
            // Shifting by 20 turns bytes into MiB, e.g. 268435456 becomes "256".
            final String memSize = Long.toString(ism >> 20);

            final String restoredState = restored ? "restart" : "fresh";
            if (analytics != null) {
                analytics.trackTimer(memSize, diagnostics, restoredState, timeElapsedSeconds, timeElapsedRange);
            }

            startTimeMillis = 0;
        }
    }

    private void loadAd() {
        // Runs only after onTimerDisplayed set initialized, once per activity and only if the
        // settings allow ads.
        if (initialized && !adLoaded && AdBanner.shouldShowAd(prefs)) {
            // The identifier is the application's decoded name followed by suffixChars passed
            // through transformChars.
            final String zName = ((KTimerApp) getApplication()).decodeName()
                    + new String(timers.transformChars(suffixChars));
            adView = new AdBanner(getString(R.string.ad_size), (FrameLayout) findViewById(R.id.adFrame), this,
                    zName);
            adLoaded = true;
        }
    }

    private void popBackStackIfAllowed() {
        if (!stateSaved) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry; after the state is saved
            // the pop is skipped.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public HelpDialogFragment.HelpLogger getLogger() {
        // Without analytics, null is returned and no help pages are logged.
        HelpDialogFragment.HelpLogger logger = null;
        if (analytics != null) {
            logger = new HelpDialogFragment.HelpLogger() {
                @Override public void onDismissed() {
                    analytics.trackEvent("Timer");
                }

                @Override
                public void logPage(final String page) {
                    analytics.trackScreenView(page);
                }
            };
        }
        return logger;
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent contents) {
        switch (requestCode) {
        // The extras use the same keys that ActTimesList puts into its result.
        case 14: // start a chosen time
            if (resultCode == RESULT_OK) {
                // A missing time falls back to -1, which startTimer ignores.
                final long millis = contents.getLongExtra("kpearl_res_millis", -1);
                final String title = contents.getStringExtra("kpearl_res_name");
                startTimer(millis, title);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // After the state is saved the default back handling is skipped, but a finished timer is
        // still dismissed.
        if (!stateSaved) {
            super.onBackPressed();
        }

        // Back also silences timer 0 once it has finished ringing.
        if (timers != null && timers.getState(0).isFinished()) {
            timers.onAlarmDismissed();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTimeMillis = System.currentTimeMillis();

        Fabric.with(this, new Crashlytics());

        restored = savedInstanceState != null;

        fragmentManager = getSupportFragmentManager();
        timers = ((KTimerApp) getApplication()).getRepository();
        timerManager = timers.getEventBus();

        prefs = ((KTimerApp) getApplication()).getPrefs();
        // Opens a settings batch that onTimerDisplayed ends from the idle queue.
        prefs.beginBatch();

        // Measured before the content view is set, so getTimerSize and getDensityDpi hold values
        // before the layout is used.
        measureScreen();

        setContentView(R.layout.act_kitchen_timer);

        // On restore the fragment manager recreates the timer fragment, so it is only added on a
        // fresh start.
        if (!restored) {
            if (fragmentManager.findFragmentById(R.id.timer_fragment_container) == null) {
                final TimerHost timerFragment = TimerHost.newInstance(0);
                fragmentManager.beginTransaction().add(R.id.timer_fragment_container, timerFragment, null).commit();
            }
        }

        final Intent serviceIntent = new Intent(this, KTimerSvc.class);
        serviceIntent.putExtra("com.fenredor.ktimer.startSvc", true);
        // Starting the service as well as binding keeps it running after onDestroy unbinds.
        startService(serviceIntent);

        bindService(new Intent(this, KTimerSvc.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // The volume keys adjust the alarm stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        if (!restored) {
            // A counter of zero marks the first use: the welcome dialog is shown and the version
            // is stored as the last label.
            if (prefs.getCounter() == 0) {
                if (fragmentManager.findFragmentByTag(fragmentTags[9]) == null) {
                    WelcomeDialog.newInstance().show(fragmentManager, fragmentTags[9]);
                }

                prefs.setLastLabel(getAppVersion());
            } else {
                checkInitialState();
            }
        }

        final View stopAlarmView = findViewById(R.id.stopAlarm);
        if (stopAlarmView != null) {
            stopAlarmView.setOnClickListener(stopAlarmListener);
        } else {
            Log.w("", "onCreate: can't find view, ID: " + R.id.stopAlarm);
        }

        // The layout chosen for the screen decides the mode: no primary container means phone
        // mode, and 720 dp or more splits master from detail.
        final View primaryFragmentView = findViewById(R.id.primary_fragment_container);
        if (primaryFragmentView != null) {
            if (dpWidth >= 720)
                layoutMode = LAYOUT_MODE_MASTER_DETAIL;
            else {
                layoutMode = LAYOUT_MODE_SPLIT;
            }
        } else {
            layoutMode = LAYOUT_MODE_PHONE;
        }

        // The title is applied from timer 0 once the queue runs the task.
        IdleTaskQueue.getInstance().enqueue(new IdleTaskQueue.DefaultIdleTask() {
            @Override public void run() {
                applyTitle(timers.getState(0).getName());
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });

        timerManager.addListeners(this, observedStates, null);

        analytics = ((KTimerApp) getApplication()).getAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.kitchen_timer_menu, menu);

        // The rating item is always made visible.
        menu.findItem(R.id.menu_rateG).setVisible(true);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Remove this object from those interested in timer updates
        if (timerManager != null) {
            timerManager.removeListeners(this, observedStates, null);
            timerManager = null;
        }
        // Runs or drops the queued idle tasks before the activity goes away.
        IdleTaskQueue.getInstance().flush();

        // Clears the binder; the connection is released even if the binder never arrived.
        if (serviceBinder != null) {
            timerManager = null;
            serviceBinder = null;
        }
        unbindService(serviceConnection);

        // The banner is destroyed and released with the activity.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The menu key is handled in onKeyUp on LG devices running API 16.
        return (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && "LGE".equalsIgnoreCase(Build.BRAND))
                ? true
                : super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        final boolean result;
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem mi) {
        boolean result = true;

        switch (mi.getItemId()) {
        case R.id.menu_display:
            // actionPending blocks a second dialog while the first is opening or showing.
            if (!actionPending) {
                actionPending = true;

                if (displayDialog == null) {
                    displayDialog = DisplayModeDialog.newInstance(prefs.getScreenMode());
                } else {
                    displayDialog.setDisplayMode(prefs.getScreenMode());
                }
                // getDialog() is null when the dialog is not showing; otherwise the guard is
                // released at once.
                if (displayDialog != null && displayDialog.getDialog() == null) {
                    displayDialog.show(getSupportFragmentManager(), fragmentTags[0]);
                } else {
                    actionPending = false;
                }
            }
            break;
        case R.id.menu_settings:
            final Intent actPrefs = new Intent(this, ActPrefs.class);
            startActivity(actPrefs);
            break;
        case R.id.menu_share:
            if (!actionPending) {
                // Sharing runs synchronously, so the guard is cleared right after.
                actionPending = true;
                UiPrompts.share(this, analytics);
                actionPending = false;
            }
            break;
        case R.id.menu_rateG:
            if (!actionPending) {
                actionPending = true;
                final DialogFragment fragment = new RatingDialog();
                final String dialog = fragmentTags[1];

                if (dialog != null) {
                    fragment.show(getSupportFragmentManager(), dialog);
                } else {
                    actionPending = false;
                }
            }
            break;
        case R.id.menu_help:
            showQuickHelp();
            break;
        case R.id.menu_feedback:
            if (!actionPending) {
                actionPending = true;
                final DialogFragment dialogFragment = new FeedbackDialog();
                // The guard stays set until the dialog clears it or dismissDialogs resets it.
                dialogFragment.show(getSupportFragmentManager(), fragmentTags[5]);
            }
            break;
        case R.id.menu_exit:
            if (!actionPending) {
                actionPending = true;

                // With active timers the exit is confirmed first, unless the settings turn
                // confirmation off.
                if (timers.isActive()) {
                    if (prefs == null || prefs.shouldConfirmExit()) {
                        new ExitDialog().show(getSupportFragmentManager(), fragmentTags[6]);
                    } else {
                        exitApp();
                    }

                } else {
                    exitApp();
                }
            }

            break;
        default:
            result = super.onOptionsItemSelected(mi);
            break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Cleared first so dismissDialogs calls from here on are deferred.
        resumed = false;

        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        // Timer 0 state is saved each time the screen is left.
        timers.getState(0).save();

        // The DIM wake lock is released while paused; onResume takes it again if needed.
        if (prefs != null && prefs.getScreenMode() == AppSettings.ScreenMode.DIM) {
            updateWakeLock(false);
        }
    }

    @Override
    @TargetApi(11)
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        // Cleared before the fragments resume so back-stack pops are allowed again.
        stateSaved = false;
        super.onResume();

        resumed = true;
        // Runs the dismissal that arrived while the activity was paused.
        if (dismissPending) {
            dismissDialogs();
        }
        final boolean running = timers.isRunning();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(
                    running ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Recomputed from timer 0, since the alarm may have started or stopped while paused.
        ringing = timers.getState(0).isFinished();
        updateAlarmUi(ringing);

        if (!timers.isReady()) {
            updateWakeLock(true);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Set before super so later back presses and timer starts skip back-stack pops.
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A session stopped before the timer was displayed reports no start-up timing.
        startTimeMillis = 0;
    }
}
