// Stand-in for the support-v4 NotificationCompat and its Builder: wraps the platform
// Notification.Builder, posting to a notification channel of its own on API 26+.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    static final String CHANNEL_ID = "timer";

    public static class Builder {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            // Unlike the support library, whose Builder(Context) creates no channel and sets no
            // channel id, this stub creates a low-importance channel on API 26+ and builds every
            // notification for it.
            if (Build.VERSION.SDK_INT >= 26) {
                context.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, "Timer", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        public Builder setShowWhen(boolean show) { builder.setShowWhen(show); return this; }

        public Builder setCategory(String category) { builder.setCategory(category); return this; }

        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }

        public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        public Builder setOnlyAlertOnce(boolean once) { builder.setOnlyAlertOnce(once); return this; }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }

        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public Builder setLocalOnly(boolean localOnly) { builder.setLocalOnly(localOnly); return this; }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }

        /**
         * NotificationCompat skips setters the platform lacks before API 21, such as colour,
         * category and local-only; this stub calls the platform builder with no version check.
         */
        public Builder setColor(int color) { builder.setColor(color); return this; }

        public Notification build() { return builder.build(); }
    }
}
