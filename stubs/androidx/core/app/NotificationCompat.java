// Stand-in for AndroidX NotificationCompat, built on the platform's Notification.Builder. Its shrunk
// twin androidx.core.app.o keeps only the plain style e_2, whose full name no build here shows.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import java.util.ArrayList;

public class NotificationCompat {

    /** A style the builder hands to the platform builder; the plain one adds nothing. */
    public static class Style {
        protected void apply(Notification.Builder builder) {
        }
    }

    public static class BigTextStyle extends Style {
        private CharSequence text;

        public BigTextStyle a(CharSequence text) {
            this.text = text;
            return this;
        }

        @Override
        protected void apply(Notification.Builder builder) {
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
        }
    }

    public static class Action {
        final int icon;
        final CharSequence title;
        final PendingIntent intent;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }
    }

    public static class Builder {
        private final Context context;
        private final String channelId;
        private int smallIcon;
        private CharSequence title;
        private CharSequence text;
        private String group;
        private boolean groupSummary;
        private int color;
        private int priority;
        private boolean ongoing;
        private boolean showWhen = true;
        private boolean chronometer;
        private boolean autoCancel;
        private int progressMax;
        private int progress;
        private boolean indeterminate;
        private PendingIntent contentIntent;
        private Bitmap largeIcon;
        private Style style;
        /** The actions, in the order they are shown. */
        public ArrayList<Action> b_4 = new ArrayList<>();

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        public Builder c(int icon) {
            smallIcon = icon;
            return this;
        }

        public Builder c(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder b(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder b(String group) {
            this.group = group;
            return this;
        }

        public Builder b(boolean groupSummary) {
            this.groupSummary = groupSummary;
            return this;
        }

        public Builder b(int color) {
            this.color = color;
            return this;
        }

        public Builder d(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder d(boolean ongoing) {
            this.ongoing = ongoing;
            return this;
        }

        public Builder e(boolean showWhen) {
            this.showWhen = showWhen;
            return this;
        }

        public Builder f(boolean chronometer) {
            this.chronometer = chronometer;
            return this;
        }

        public Builder a(boolean autoCancel) {
            this.autoCancel = autoCancel;
            return this;
        }

        public Builder a(int max, int progress, boolean indeterminate) {
            this.progressMax = max;
            this.progress = progress;
            this.indeterminate = indeterminate;
            return this;
        }

        public Builder a(PendingIntent intent) {
            contentIntent = intent;
            return this;
        }

        public Builder a(Bitmap icon) {
            largeIcon = icon;
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            return a(icon);
        }

        public Builder a(Style style) {
            this.style = style;
            return this;
        }

        public Builder setStyle(Style style) {
            return a(style);
        }

        public Builder a(int icon, CharSequence title, PendingIntent intent) {
            b_4.add(new Action(icon, title, intent));
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification a() {
            // Builds on the platform Notification.Builder(context, channelId), which exists only
            // from API 26, while the real compat builder also serves older releases. Only the
            // fields stored here reach the notification.
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setGroup(group)
                    .setGroupSummary(groupSummary)
                    .setColor(color)
                    .setPriority(priority)
                    .setOngoing(ongoing)
                    .setShowWhen(showWhen)
                    .setUsesChronometer(chronometer)
                    .setAutoCancel(autoCancel)
                    .setProgress(progressMax, progress, indeterminate)
                    .setContentIntent(contentIntent)
                    .setLargeIcon(largeIcon);
            for (Action action : b_4)
                builder.addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, action.icon), action.title, action.intent).build());
            if (style != null)
                style.apply(builder);
            return builder.build();
        }

        public Notification build() {
            return a();
        }
    }
}
