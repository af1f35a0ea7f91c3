package com.fenredor.ktimer;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a timed partial wake lock.
 *
 */
enum WakeLockHolder {

    INSTANCE;

    /**
     * A bound on holding the lock, so it is released even if releaseWakeLock is never called.
     */
    private static final Long TIMEOUT_MS = 22000L;

    private PowerManager.WakeLock wakeLock = null;

    /**
     * release any acquired wake-locks.
     **/
    protected void releaseWakeLock() {

        if ((INSTANCE.wakeLock != null) && (INSTANCE.wakeLock.isHeld())) {
            try {
                INSTANCE.wakeLock.release();
            } catch (RuntimeException e) {
                // no op
            }
        }
        // Cleared even if the release threw, so the next acquire starts fresh.
        INSTANCE.wakeLock = null;
    }

    /**
     * acquire a partial wake lock that is released automatically after the timeout
     */
    protected final void acquireWakeLock(Context ctxt) {
        PowerManager powerMgr = (PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);
        if (powerMgr != null) {
            // A lock still held is released before the new one replaces it. Because it is not
            // reference counted, a single release frees it.
            releaseWakeLock();
            INSTANCE.wakeLock = powerMgr.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "KTWK");
            INSTANCE.wakeLock.setReferenceCounted(false);
            INSTANCE.wakeLock.acquire(TIMEOUT_MS);
        }
    }

}
