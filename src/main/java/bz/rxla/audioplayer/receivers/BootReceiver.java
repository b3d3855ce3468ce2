/*
 * On a boot-completed or quick-boot broadcast, reads the enabled schedules from a local database
 * and hands each one to DownloadScheduler so its recording is set up again. If the database is
 * locked on the first attempt, onReceive catches the lock, closes the helper and posts a
 * RescheduleRunnable that runs rescheduleRecordings once more after five seconds. The retried flag
 * makes that second attempt show an error notification instead of throwing. Any other failure
 * closes the helper and shows the same notification.
 */
package bz.rxla.audioplayer.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.recorder.DatabaseManager;
import app.recorder.DownloadScheduler;
import app.recorder.DrawableRes;
import app.recorder.StringRes;
import app.notification.NotificationChannels;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Each rescheduleRecordings pass opens a new helper here; it is a field so onReceive and the
     * error path can close it after a failure.
     */
    private DatabaseManager dbHelper;
    /**
     * Set before the delayed retry; once it is true, a locked database no longer propagates and
     * ends in the error notification instead.
     */
    private boolean retried;
    private final String tag = BootReceiver.class.getSimpleName();

    public BootReceiver() {
    }

    private void closeDbHelper() {
        try {
            if (dbHelper != null) {
                dbHelper.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // The standard boot action and the quick-boot action string both start the same pass.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)||action.equals("android.intent.action.QUICKBOOT_POWERON")) {
            try{
                rescheduleRecordings(context);
            }catch (SQLiteDatabaseLockedException e){
                // Closes the helper left open by the failed pass before the retry creates a new
                // one.
                closeDbHelper();
                retried = true;
                // new Handler() binds to the calling thread's looper, which for onReceive is the
                // main thread, so the retry runs there.
                Handler handler = new Handler();
                Runnable retry = new RescheduleRunnable(this, context);
                // 5 * 1000 ms, so the second pass starts five seconds after the failure.
                handler.postDelayed(retry, 5 * 1000);
            }

        }
    }

    /**
     * Reads every schedule with isEnabled = '1', newest Id first. Any failure ends the pass and
     * shows an error notification instead of being rethrown, except a locked database before the
     * retry.
     */
    final void rescheduleRecordings(Context context){
        try {
            dbHelper = new DatabaseManager(context, "aceradio");

            dbHelper.open();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // DatabaseManager gives null for a locked database.
            if (db == null)
                throw new SQLiteDatabaseLockedException();
            String query = "SELECT Id, stationId, name, URL,scheduleDate, imageUrl, duration, repeatDays FROM 'schedule' WHERE isEnabled = ? ORDER BY Id DESC ";

            // The value "1" is bound to the ? placeholder rather than concatenated into the SQL.
            Cursor cursor = db.rawQuery(query, new String[]{"1"});

            while (cursor.moveToNext()) {
                // Preferences are read again for every row; if no recordingPath is stored, the
                // path falls back to a Recordings folder under external storage.
                SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(context);
                String recordingsPath = defaultSettings.getString("recordingPath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Streadio/Recordings/");

                int clmIdIndex = cursor.getColumnIndex("Id");
                int Id = cursor.getInt(clmIdIndex);

                int clmStationIdIndex = cursor.getColumnIndex("stationId");
                String stationId = cursor.getString(clmStationIdIndex);
                int clmNameIndex = cursor.getColumnIndex("name");
                String stationName = cursor.getString(clmNameIndex);

                int clmUrlIndex = cursor.getColumnIndex("URL");
                String url = cursor.getString(clmUrlIndex);

                int clmImageUrlIndex = cursor.getColumnIndex("imageUrl");
                String imageUrl = cursor.getString(clmImageUrlIndex);

                int clmScheduleDateIndex = cursor.getColumnIndex("scheduleDate");
                // scheduleDate is read as a long, and duration as an int; both are passed on as
                // decimal strings, so a duration of 90 becomes "90".
                long futureDateMilliseconds = cursor.getLong(clmScheduleDateIndex);

                int clmDurationIndex = cursor.getColumnIndex("duration");
                int duration = cursor.getInt(clmDurationIndex);

                int repeatDaysIndex = cursor.getColumnIndex("repeatDays");
                String repeatDays = cursor.getString(repeatDaysIndex);

                // Each enabled row goes through the shared DownloadScheduler instance, using the
                // same argument order that DownloadScheduleServiceAM builds from intent extras.
                DownloadScheduler.getInstance(context).scheduleDownload(String.valueOf(Id), url, imageUrl, recordingsPath, stationName, String.valueOf(futureDateMilliseconds), String.valueOf(duration), false, repeatDays);

            }
            // The cursor and helper are closed here only after every row has been handed over.
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            // A locked database on the first attempt goes back to onReceive, which retries once.
            if (e instanceof SQLiteDatabaseLockedException && !retried)
                throw (SQLiteDatabaseLockedException) e;
// Every other failure ends here, including a locked database on the retried pass: the stack trace
// is printed, the helper is closed and a notification is shown.
e.printStackTrace();
            closeDbHelper();
            NotificationManagerCompat managerCompat = NotificationChannels.createChannel(null, context, "Streadio Notify", "Notify", "", NotificationManager.IMPORTANCE_LOW);
            // The builder uses the same channel id string as the channel created on the line
            // above.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "Streadio Notify");
            mBuilder.c(DrawableRes.ic_notification);
            mBuilder.c("Streadio");
            mBuilder.b((CharSequence) context.getResources().getString(StringRes.notification_reschedule_error));
            mBuilder.e(false);
            mBuilder.a(true);
            mBuilder.a(PendingIntent.getActivity(context, 0, new Intent(), 0));
            mBuilder.a(new NotificationCompat.BigTextStyle().a(context.getResources().getString(StringRes.notification_reschedule_error)));
            mBuilder.d(Notification.PRIORITY_HIGH);
            // White is chosen when SDK_INT is above 21, transparent otherwise.
            mBuilder.b(Build.VERSION.SDK_INT > 21 ? Color.WHITE:Color.TRANSPARENT);

            managerCompat.a(2, mBuilder.a());


        }
    }

}
