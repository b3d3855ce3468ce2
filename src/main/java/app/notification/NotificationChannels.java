/*
 * Creates a notification channel on API 26 and later, passing it to the given or newly made
 * manager, and returns that manager so callers can keep it.
 */
package app.notification;

import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class NotificationChannels {

    public final static NotificationManagerCompat createChannel( NotificationManagerCompat manager, Context context, String channelId, String name, String description, int importance) {
        if(manager == null)
            manager = NotificationManagerCompat.from(context);

        // Below API 26 (O) no channel is made and the manager comes back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);

            notificationChannel.setDescription(description);

            //set the notification channel for the notification manager
            manager.a(notificationChannel);
        }

        return manager;
    }
}
