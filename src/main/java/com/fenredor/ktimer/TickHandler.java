package com.fenredor.ktimer;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * posts tick messages on half-second boundaries of the remaining time while the timer is active.
 *
 */
final class TickHandler extends Handler {

    private static final int MSG_TIMER_TICK = 3231;
    private final WeakReference<TickListener> ownerRef;
    private final TimerController.TimerState listener;
    private boolean repeating;
    private boolean alarmFired;
    /**
     * set up handler for a Ticker instance
     *
     * @param tListener the callback
     * @param cmd       timer state supplying the remaining time
     * @param repeating  if true, ticking stops once the remaining time has run out
     */
    public TickHandler(TickListener tListener, TimerController.TimerState cmd, boolean repeating) {
        super();
        ownerRef = new WeakReference<>(tListener);
        this.repeating = repeating;
        this.listener = cmd;
    }

    /**
     * wrapper to actually set off repeat alarm
     *
     * @param elapsed the remaining time in milliseconds
     */
    private void scheduleTick(long elapsed) {
        // The delay is chosen so the next tick lands on a half-second boundary of the remaining
        // time; for example, 1730 ms remaining gives a 230 ms delay.
        long delay = elapsed % 500L;
        if (delay <= 0) delay += 500L;
        sendMessageDelayed(obtainMessage(MSG_TIMER_TICK), delay);
    }

    /**
     * Start the handler
     */
    void start() {
        stop();
        alarmFired = false;
        scheduleTick(listener.getRemainingMillis());
    }

    /**
     * stop the task
     */
    void stop() {
        removeMessages(MSG_TIMER_TICK);
    }

    /**
     * Callback used to propagate the remaining time in millis.
     */
    interface TickListener {

        void onTick(final long uptillNow);

        void onFinished();

    }

    /**
     * Handler for a Ticker instance
     *
     * @param msg bundled message data
     */
    @Override
    public void handleMessage(final Message msg) {
        // Any queued duplicate is cleared, so only one tick chain is ever pending.
        removeMessages(MSG_TIMER_TICK);
        if (!listener.isActive()) return;

        // The listener is held weakly. Once it is collected, ticking stops, because no new tick is
        // scheduled.
        TickListener tListener = ownerRef.get();
        if (tListener != null) {
            long remaining = listener.getRemainingMillis();
            tListener.onTick(remaining);
            if (remaining <= 0) {
                // onFinished fires once per expiry and is armed again when the remaining time is
                // positive.
                if (!alarmFired) {
                    alarmFired = true;
                    tListener.onFinished();
                }
            } else {
                alarmFired = false;
            }
            // Non-repeating handlers keep ticking after expiry. Repeating ones stop at zero.
            if (!repeating || (remaining > 0)) {
                scheduleTick(remaining);
            }
        }
    }
}
