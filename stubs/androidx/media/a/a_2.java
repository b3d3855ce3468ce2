// Stand-in for AndroidX's media notification style, applied as the platform's MediaStyle.
package androidx.media.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;

import androidx.core.app.NotificationCompat;

public class a_2 extends NotificationCompat.Style {
    private int[] compactActions = new int[0];
    private MediaSession.Token token;

    public a_2 a(int[] actions) {
        compactActions = actions;
        return this;
    }

    /** Whether a cancel button shows; the platform style has none to set. */
    public a_2 a(boolean showCancel) {
        return this;
    }

    /** The cancel button's intent; the platform style has none to set. */
    public a_2 a(PendingIntent cancelIntent) {
        return this;
    }

    public a_2 a(MediaSession.Token token) {
        this.token = token;
        return this;
    }

    @Override
    protected void apply(Notification.Builder builder) {
        builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(compactActions).setMediaSession(token));
    }
}
