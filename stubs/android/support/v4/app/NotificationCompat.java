// Stand-in for the support-v4 NotificationCompat and its Builder (obfuscated members): wraps the platform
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
            if (Build.VERSION.SDK_INT >= 26) {
                context.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, "Timer", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        /** Show the time stamp. */
        public Builder e(boolean show) { builder.setShowWhen(show); return this; }

        /** Category. */
        public Builder a(String category) { builder.setCategory(category); return this; }

        /** Content intent. */
        public Builder a(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        /** Small icon. */
        public Builder a(int icon) { builder.setSmallIcon(icon); return this; }

        /** Ongoing. */
        public Builder c(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        /** Alert only once. */
        public Builder d(boolean once) { builder.setOnlyAlertOnce(once); return this; }

        /** Priority. */
        @SuppressWarnings("deprecation")
        public Builder b(int priority) { builder.setPriority(priority); return this; }

        /** Cancel on touch. */
        public Builder b(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        /** Local only. */
        public Builder a(boolean localOnly) { builder.setLocalOnly(localOnly); return this; }

        /** Title. */
        public Builder a(CharSequence title) { builder.setContentTitle(title); return this; }

        /** Content text. */
        public Builder b(CharSequence text) { builder.setContentText(text); return this; }

        /** Accent colour. */
        public Builder c(int color) { builder.setColor(color); return this; }

        /** Builds the notification. */
        public Notification a() { return builder.build(); }
    }
}
