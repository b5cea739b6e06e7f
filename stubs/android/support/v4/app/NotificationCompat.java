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

/** The notification compat classes. */
public class NotificationCompat {

    /** A notification builder. */
    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** The content intent, run on a tap. */
        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** The small icon. */
        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** The large icon. */
        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** The time shown. */
        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Whether a tap dismisses the notification. */
        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** The title. */
        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** The text. */
        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** The ticker. */
        public Builder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** The accent colour. */
        public Builder setColor(int color) {
            // The framework's setColor exists only from API 21, whereas the library ignores the
            // call on older versions.
            builder.setColor(color);
            return this;
        }

        /** The sound. */
        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** A custom body. */
        public Builder setContent(RemoteViews content) {
            builder.setContent(content);
            return this;
        }

        /** An expanded style. */
        public Builder setStyle(InboxStyle style) {
            builder.setStyle(style.style);
            return this;
        }

        /** An action button. */
        public Builder addAction(Action action) {
            builder.addAction(action.action);
            return this;
        }

        /** The progress bar. */
        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /** Builds the notification. */
        public Notification build() {
            return builder.build();
        }
    }

    /** The inbox style: lines of text and a summary. */
    public static class InboxStyle {

        private final Notification.InboxStyle style = new Notification.InboxStyle();

        /** Adds a line. */
        public InboxStyle addLine(CharSequence line) {
            style.addLine(line);
            return this;
        }

        /** The summary text. */
        public InboxStyle setSummaryText(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }
    }

    /** An action button. */
    public static class Action {

        private final Notification.Action action;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            // Notification.Action.Builder exists only from API 20, whereas the library's Action
            // works on older versions too.
            action = new Notification.Action.Builder(icon, title, intent).build();
        }
    }
}
