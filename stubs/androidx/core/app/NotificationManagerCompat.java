// Stand-in for AndroidX NotificationManagerCompat over the platform NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * Passes straight to the platform, which needs API 26, whereas the AndroidX method does
     * nothing on older releases.
     */
    public void a(NotificationChannel channel) {
        manager.createNotificationChannel(channel);
    }

    public void a(int id, Notification notification) {
        manager.notify(id, notification);
    }

    public void notify(int id, Notification notification) {
        a(id, notification);
    }

    public void a(int id) {
        manager.cancel(id);
    }

    public void a() {
        manager.cancelAll();
    }
}
