/*
 * Turns an intent's string extras (Id, url, imageUrl, path, stationName, futureDateMilliseconds,
 * duration, repeatDays) into one DownloadScheduler.scheduleDownload call, in the argument order
 * BootReceiver uses for database rows.
 */
package bz.rxla.audioplayer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.recorder.DownloadScheduler;

public class DownloadScheduleServiceAM extends BroadcastReceiver {
    private final String tag;

    public DownloadScheduleServiceAM() {
        tag = "DownloadScheduleService";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any missing extra comes back from getStringExtra as null and is passed on unchanged.
        DownloadScheduler.getInstance(context).scheduleDownload(intent.getStringExtra("Id"),
                intent.getStringExtra("url"),
                intent.getStringExtra("imageUrl"),
                intent.getStringExtra("path"),
                intent.getStringExtra("stationName"),
                intent.getStringExtra("futureDateMilliseconds"),
                intent.getStringExtra("duration"),
                false, intent.getStringExtra("repeatDays"));
    }
}
