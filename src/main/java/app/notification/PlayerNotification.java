/*
 * Keeps a single playback notification for PlayerService under id 1. The constructor creates the
 * channel and the service and app PendingIntents, then buildNotification makes a fresh builder and
 * passes its first result to the manager. Later calls edit that same builder and rebuild it, with
 * title and subtitle cached in fields so setArtwork and updatePlayState can rebuild without new
 * text. updatePlayState and updateBuffering share the builder's b_4 list, where the play/pause
 * entry sits first and Stop second.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import bz.rxla.audioplayer.services.PlayerService;

import app.recorder.DrawableRes;
import app.radio.recorder.Icons;
import app.recorder.StringRes;

import com.google.android.exoplayer2.ui.d_2;

public class PlayerNotification {

    public Notification notification;
    private NotificationManagerCompat notificationManager;
    private Context context;
    private PendingIntent playPendingIntent;
    private PendingIntent stopPendingIntent;
    private PendingIntent closePendingIntent;
    private PendingIntent openAppPendingIntent;
    private NotificationCompat.Builder builder;
    private MediaSessionCompat mediaSession;
    /**
     * Passed both to createChannel and to every builder made here, so the two stay in step.
     */
    private final String  channelId = "Streadio Player";
    private final String  groupKey = "StreadioPlayerGroup";
    /**
     * Cached so calls that change only artwork or actions can rebuild with the last text; empty
     * until updateMetadata runs.
     */
    private String title = "";
    private String subtitle = "";

    public PlayerNotification(Context context)
    {
        this.context = context;
        this.notification = new Notification();
        // The channel is created before any builder reads channelId; a null manager lets
        // createChannel make one from the context.
        notificationManager = NotificationChannels.createChannel(null, context, channelId, "Player", "Player", NotificationManager.IMPORTANCE_LOW);

        // Each service intent carries its own action and request code (23, 24, 25) to
        // PlayerService; FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
        // PendingIntent.
        Intent playIntent = new Intent(this.context, PlayerService.class);
        playIntent.setAction("PLAYPAUSE");
        playPendingIntent = PendingIntent.getService(this.context, 23, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this.context, PlayerService.class);
        stopIntent.setAction("STOP");
        stopPendingIntent = PendingIntent.getService(this.context, 24, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent closeIntent = new Intent(this.context, PlayerService.class);
        closeIntent.setAction("CLOSE");
        closePendingIntent = PendingIntent.getService(this.context, 25, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("radio.cue.radiorecord",
                "radio.cue.radiorecord.MainActivity"));
        openAppPendingIntent = PendingIntent.getActivity(this.context, 25, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Runs last because the builder reads the stop, close and open-app PendingIntents created
        // above.
        buildNotification();
    }

    /**
     * Rebuilds from the current builder and uses id 1, the id that buildNotification and cancel
     * also use.
     */
    private void refreshNotification() {
        notification = builder.a();
        notificationManager.a(1, notification);
    }

    public void buildNotification() {
        // A fresh builder on each call starts without the earlier actions and text; the cached
        // title and subtitle are not reapplied here.
        builder = new NotificationCompat.Builder(context, channelId);

        builder.c(DrawableRes.ic_notification);

        builder.c("Streadio");
        builder.b((CharSequence) "");
        builder.e(false);
        builder.d(Notification.PRIORITY_HIGH);

        builder.a(d_2.exo_icon_stop, "Stop", stopPendingIntent);
        builder.b(groupKey);
        builder.b(true);
        builder.a(b.h.a.a_2.a(context, Icons.ic_launcher_foreground));
        builder.d(true);
        builder.b(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ? Color.TRANSPARENT : Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The session is made once and kept in the field, so this block, with its close intent
            // and session value, runs only on the first call at API 21 or later.
            if(mediaSession == null) {
                mediaSession = new MediaSessionCompat(context, "PlayerNotificationMediaSession");
                MediaMetadata metaData = new MediaMetadata.Builder()
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, -1).build();
                mediaSession.a(MediaMetadataCompat.a(metaData));
                builder.a(new androidx.media.a.a_2()
                    .a(new int[]{0})
                            .a(true)
                            .a(closePendingIntent)
                            .a(mediaSession.a()));
            }
        }

        builder.a(openAppPendingIntent);

        notification = builder.a();
        notificationManager.a(1, notification);
    }

    public void setArtwork(Bitmap bitmap) {
        // Before a builder exists there is nothing to rebuild, so the bitmap is dropped.
        if(notification == null || builder == null)
            return;

        builder.a(bitmap);
        // Rebuilds through updateMetadata with the cached text, which also refreshes the
        // notification.
        updateMetadata(title, subtitle);
    }

    public void updateMetadata(String title, String subtitle) {

        if(notification == null || builder == null)
            return;

        // Stored before rebuilding so later setArtwork, updatePlayState and updateBuffering calls
        // reuse this text.
        this.title = title;
        this.subtitle = subtitle;
        builder.c(title);
        builder.b((CharSequence)subtitle);
        refreshNotification();
    }

    /**
     * paused true gives the play icon labelled Play, false the pause icon labelled Pause; both
     * fire the same PLAYPAUSE intent.
     */
    public void updatePlayState(boolean paused) {

        // Cleared first so repeated calls leave exactly two entries: play/pause at index 0 and
        // Stop at index 1.
        builder.b_4.clear();

        builder.b_4.add(new NotificationCompat.Action(paused ? d_2.exo_icon_play : d_2.exo_icon_pause,
                paused ? "Play" : "Pause", playPendingIntent));

        builder.b_4.add(new NotificationCompat.Action(d_2.exo_icon_stop, "Stop", stopPendingIntent));

        updateMetadata(title, subtitle);
    }

    public void updateBuffering(boolean buffering, int percent) {
        if(buffering) {
            // With both entries present index 0 is play/pause, so only Stop stays while buffering;
            // a lone entry is kept so Stop is not removed.
            if(builder.b_4.size() > 1)
                builder.b_4.remove(0);

            builder.c(title);

            // For example percent 42 shows "Buffering 42%"; 0 or less shows the connecting string
            // instead.
            if(percent > 0)
                builder.b((CharSequence) ("Buffering " + percent + "%"));
            else
                builder.b((CharSequence)context.getResources().getString(StringRes.notification_recording_connecting));

            refreshNotification();
        } else
            updatePlayState(false);
    }

    /**
     * Uses id 1, the same id every build in this class uses.
     */
    public void cancel() {
        notificationManager.a(1);
    }
}
