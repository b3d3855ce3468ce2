/*
 * Drives one notification per recorder, keyed by recorderId both as the manager id and as the
 * PendingIntent request code. show creates the channel, builds a fresh builder with text, optional
 * subtitle, Stop action and click intent, and passes the result to the manager. updateProgress,
 * updateElapsed and updateText then edit that builder and resend under the same id. contentText
 * and subtitle are kept in fields so those later updates rebuild with them.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.o;

import bz.rxla.audioplayer.services.DownloadService2;

import app.recorder.DrawableRes;
import app.radio.recorder.Icons;

public class RecorderNotification {

    private Context context;
    private String channelId = "StreadioRecorder";
    private NotificationManagerCompat notificationManager;
    private String groupId = "StreadioRecording";
    private int recorderId;
    private String contentText = "";
    private String subtitle = "";
    private Notification notification;
    private String downloaderChannelId = "DownloaderNotification";
    private NotificationCompat.Builder builder;

    public RecorderNotification(Context context, int id) {
        this.context = context;
        this.recorderId = id;
        // Replaces the field's initial group id with one derived from the package name.
        this.groupId  = context.getPackageName() + ".Recorder";
        notificationManager = NotificationManagerCompat.from(context);
    }

    public RecorderNotification updateProgress(int progress, int length, boolean indeterminate) {
        // Does nothing until show has created the builder.
        if(builder == null)
            return this;
        builder.a(length, progress, indeterminate);
        notification = builder.a();
        // Assigning flags replaces whatever flags the build set with the ongoing flag alone;
        // updateElapsed does the same.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager.a(recorderId, notification);
        return this;
    }

    /**
     * Needs show to have run first, since builder is read here without a null check.
     */
    public RecorderNotification updateElapsed(long millis) {
        long seconds = millis / 1000;
        String elapsed = "";
        // The time is added as hh:mm:ss only up to API 23 (M); e.g. 3,725,000 ms gives 3725 s, so
        // 1 h, 2 min, 5 s and "01:02:05". On later APIs elapsed stays empty and the text is the
        // subtitle plus a space.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            long minutes = (seconds / 60) % 60;
            long hours = (seconds / 3600);
            seconds = seconds % 60;
            elapsed = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }

        builder.b((CharSequence) (subtitle + " " + elapsed));
        builder.c(contentText);
        notification = builder.a();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager.a(recorderId, notification);
        return this;
    }
    /**
     * Sets the subtitle field first because show reads it from the field, not from a parameter.
     */
    public RecorderNotification showWithSubtitle(String contentText, boolean indeterminate, String recordUri, String subtitle) {
        this.subtitle = subtitle;
        show(contentText, indeterminate, recordUri);
        return this;
    }
    public RecorderNotification show(String contentText, boolean indeterminate, String recordUri) {
        // Passing the existing manager reuses it; createChannel returns it, or a new one if it was
        // null.
        notificationManager = NotificationChannels.createChannel(notificationManager, context, channelId, "Recorder Schedule", "Recorder Schedule", NotificationManager.IMPORTANCE_LOW);

        Intent intentStop = new Intent(context, DownloadService2.class);
        intentStop.setAction("Stop");
        intentStop.putExtra("recorderId", recorderId);
        // The recorder id is the request code, so stop intents of different recorders keep their
        // own recorderId extra.
        PendingIntent stopPendingIntent = PendingIntent.getService(context, recorderId, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);

        // Open activity on click
        Intent intentClick = new Intent();
        intentClick.setComponent(new ComponentName("radio.cue.radiorecord",
                "radio.cue.radiorecord.MainActivity"));

        // pass the recording uri to the activity when one is given
        PendingIntent clickPendingIntent = null;
        // Without a non-empty uri no click intent is built and null goes to the builder.
        if (recordUri != null && !recordUri.isEmpty()) {
            intentClick.putExtra("recordUri", recordUri);
            // 25 plus the recorder id keeps these extras apart from PlayerNotification's open-app
            // intent (request code 25) and from other recorders'.
            clickPendingIntent = PendingIntent.getActivity(context, 25 + recorderId, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        this.contentText = contentText;

        builder = new NotificationCompat.Builder(context, channelId);
        builder.c(DrawableRes.ic_record_notification);
        builder.c(this.contentText);
        builder.e(false);
        // Recorder ids 7 and 8 get false here, and id 7 alone gets null instead of a new o.e_2 on
        // the next line.
        builder.f(recorderId != 7 && recorderId != 8);
        builder.a(recorderId == 7 ? null : new o.e_2());
        builder.a(b.h.a.a_2.a(context, Icons.ic_launcher_foreground));
        builder.a(true);
        builder.b(groupId);
        builder.b(indeterminate);
        builder.b(Color.WHITE);
        // A null or empty subtitle is skipped, so the builder gets no subtitle text from it.
        if(subtitle != null && !subtitle.isEmpty())
            builder.b((CharSequence) subtitle);

        // Indeterminate recordings get no Stop action, so stopPendingIntent is then built but not
        // attached.
        if(!indeterminate)
            builder.a(DrawableRes.exo_notification_stop, "Stop", stopPendingIntent);

        builder.a(clickPendingIntent);
        notification = builder.a();

        notificationManager.a(recorderId, notification);
        return this;
    }

    public void cancel() {
        if(notificationManager != null) {
            notificationManager.a(recorderId);
        }
    }

    /**
     * Does nothing before show. The text becomes the stored subtitle, so later updateElapsed calls
     * append the time to it.
     */
    public void updateText(String text, boolean makeRemovable) {
        if(builder == null)
            return;
        subtitle = text;
        builder.b((CharSequence) text);
        if(makeRemovable) {
            builder.b_4.clear();
            builder.d(false);
        }
        notification = builder.a();

        // A removable notification has its action list cleared above and here gets
        // FLAG_AUTO_CANCEL as its only flag, in place of the ongoing flag.
        if(makeRemovable)
            notification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.a(recorderId, notification);
    }

    /**
     * Null until show has built one; afterwards it holds the most recently built notification.
     */
    public Notification getNotification() {
        return notification;
    }

    public int getRecorderId() {
        return recorderId;
    }
}
