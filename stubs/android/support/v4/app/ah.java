/*
 * Stand-in for the Android support library, whose packages no registry serves: only the members
 * the app calls, handing the work to the framework classes.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

/** The notification compat classes under the shortened names the app calls them by. */
public class ah {

    /** A notification builder. */
    public static class d {

        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** The content intent, run on a tap. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** The small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** The large icon. */
        public d a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** The time shown. */
        public d a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Whether a tap dismisses the notification. */
        public d a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** The title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** The text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** The ticker. */
        public d c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** The accent colour. */
        public d b(int color) {
            builder.setColor(color);
            return this;
        }

        /** The sound. */
        public d a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** A custom body. */
        public d a(RemoteViews content) {
            builder.setContent(content);
            return this;
        }

        /** An expanded style. */
        public d a(f style) {
            builder.setStyle(style.style);
            return this;
        }

        /** An action button. */
        public d a(a action) {
            builder.addAction(action.action);
            return this;
        }

        /** The progress bar. */
        public d a(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }

    /** The inbox style: lines of text and a summary. */
    public static class f {

        private final Notification.InboxStyle style = new Notification.InboxStyle();

        /** Adds a line. */
        public f b(CharSequence line) {
            style.addLine(line);
            return this;
        }

        /** The summary text. */
        public f a(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }
    }

    /** An action button. */
    public static class a {

        private final Notification.Action action;

        public a(int icon, CharSequence title, PendingIntent intent) {
            action = new Notification.Action.Builder(icon, title, intent).build();
        }
    }
}
