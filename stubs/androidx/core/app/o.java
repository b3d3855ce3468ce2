// Stand-in for the shrunk twin of AndroidX NotificationCompat: d_2 builder, b_2 big-text style,
// e_2 plain style, a_2 action.
package androidx.core.app;

import android.app.PendingIntent;
import android.content.Context;

public class o {

    public static class d_2 extends NotificationCompat.Builder {
        public d_2(Context context, String channelId) {
            super(context, channelId);
        }
    }

    public static class b_2 extends NotificationCompat.BigTextStyle {
    }

    public static class e_2 extends NotificationCompat.Style {
    }

    public static class a_2 {
        final int icon;
        final CharSequence title;
        final PendingIntent intent;

        public a_2(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }
    }
}
