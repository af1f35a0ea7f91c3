/*
 * Keeps a foreground service's ongoing notification showing the time left on the timer. The
 * builder is made once in the constructor and reused; getNotification sets new text only when
 * formatRemaining reports a change in displayed seconds or pause state, and posts it through the
 * notification manager only while in foreground mode. startForeground turns that mode on and hands
 * the first notification to the service under the same id that later notify calls use, so those
 * updates replace it.
 */
package com.fenredor.ktimer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.fenredor.ktimer.ui.ActTimer;

final class ForegroundNotifier {
    private final Context appContext;
    private final NotificationManagerCompat notificationManager;
    private final CharSequence titleText;
    private final CharSequence remainingLabel;
    private final CharSequence secondsLabel;
    private final CharSequence hoursLabel;
    /**
     * Reused for every formatted text, so the CharSequence returned by formatRemaining is
     * overwritten by its next call.
     */
    private StringBuffer textBuffer;
    /**
     * With lastPaused, the last state that was formatted; both start at zero and false, so a first
     * unforced call for 0 seconds, not paused, returns no text.
     */
    private int lastShownSeconds;
    private boolean lastPaused;
    private NotificationCompat.Builder builder;
    private final CharSequence pausedSuffix;
    private final CharSequence minutesLabel;
    private Service service;
    private boolean foreground;

    public ForegroundNotifier(Context context, Service service) {
        this.textBuffer = new StringBuffer(25);
        this.foreground = false;
        this.appContext = context.getApplicationContext();
        this.service = service;
        this.notificationManager = NotificationManagerCompat.from(this.appContext);
        this.titleText = context.getResources().getText(R.string.notification_title);
        // The trailing space separates this label from the number appended after it.
        this.remainingLabel = context.getResources().getText(R.string.notification_time_remaining) + " ";
        this.secondsLabel = context.getResources().getText(R.string.character_seconds);
        this.minutesLabel = context.getResources().getText(R.string.character_minutes);
        this.hoursLabel = context.getResources().getText(R.string.character_hours);
        this.pausedSuffix = " (" + context.getResources().getText(R.string.notification_paused) + ")";
        // Tapping the notification opens ActTimer.
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, ActTimer.class), 0);
        this.builder = this.buildNotification(intent);
    }

    private NotificationCompat.Builder buildNotification(PendingIntent notifyIntent) {
        NotificationCompat.Builder nfb = new NotificationCompat.Builder(this.appContext)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(notifyIntent)
                .setSmallIcon(R.drawable.ic_stat_notifi_timer)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setLocalOnly(false);

        // Below Android N the title is set explicitly and a different accent color is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            nfb.setContentTitle(this.titleText).setColor(-11010048);
        } else {
            nfb.setColor(-11263968);
        }

        return nfb;
    }

    /**
     * Picks a format by size: under a minute shows seconds only, under an hour shows m:ss, and
     * above that shows hours and zero-padded minutes without seconds. For example 3725000 ms gives
     * 3725 s, then 62 min and 5 s, then 1 h and 2 min, printed as 1, the hours label, then 02. The
     * rounding turns 1500 ms into 2 s and 1000 ms into 1 s. Returns null when neither displayed
     * seconds nor pause flag changed and forceDisplay is false.
     */
    private CharSequence formatRemaining(long remainingMillis, boolean forcePause, boolean forceDisplay) {
        // Round up to whole seconds
        int seconds = (int)((remainingMillis + 1000L - 1L) / 1000L);
        if(!forceDisplay && this.lastShownSeconds == seconds && this.lastPaused == forcePause) {
            return null;
        } else {
            this.lastShownSeconds = seconds;
            this.lastPaused = forcePause;
            int minutes = seconds / 60;
            seconds %= 60;
            int hours = minutes / 60;
            minutes %= 60;
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.remainingLabel);
            if(hours == 0 && minutes == 0) {
                this.textBuffer.append(seconds).append(' ').append(this.secondsLabel);
            } else if(hours == 0) {
                this.textBuffer.append(minutes).append(':');
                // Pads to two digits, so 5 min 7 s reads 5:07.
                if(seconds < 10) {
                    this.textBuffer.append('0');
                }

                this.textBuffer.append(seconds).append(' ').append(this.minutesLabel);
            } else {
                this.textBuffer.append(hours).append(this.hoursLabel);
                if(minutes < 10) {
                    this.textBuffer.append('0');
                }

                this.textBuffer.append(minutes);
            }

            if(forcePause) {
                this.textBuffer.append(this.pausedSuffix);
            }

            return this.textBuffer;
        }
    }

    /**
     * Always returns a freshly built notification; in foreground mode it is also posted under id
     * 1213, but only when the text changed, which limits updates to about one per displayed second
     * or pause toggle.
     */
    Notification getNotification(long remainingMillis, boolean paused, boolean forceDisplay) {
        CharSequence content = this.formatRemaining(remainingMillis, paused, forceDisplay);
        if(content != null) {
            this.builder.setContentText(content);
        }

        Notification notification = this.builder.build();
        if(this.foreground && content != null) {
            this.notificationManager.notify(1213, notification);
        }

        return notification;
    }

    /**
     * Does nothing outside foreground mode; otherwise leaves it, and the true argument removes the
     * notification.
     */
    void stopForeground() {
        if(this.foreground) {
            this.foreground = false;
            this.service.stopForeground(true);
        }

    }

    /**
     * The flag is set first and display is forced, so the notification given to the service always
     * carries current text; with the flag already set, getNotification also posts it through the
     * manager just before.
     */
    void startForeground(long remainingMillis, boolean paused) {
        this.foreground = true;
        Notification notification = this.getNotification(remainingMillis, paused, true);
        this.service.startForeground(1213, notification);
    }

}
