/*
 * Arms, fires and advances recording schedules stored in the schedule table of the "aceradio"
 * database. scheduleDownload sets an alarm for a future start, starts the download service for the
 * rest of a window already under way, or hands a past schedule to processSchedule. processSchedule
 * disables a one-off row, or moves a repeating row to its next listed weekday and calls
 * scheduleDownload again. Ids with armed alarms are kept as a JSON array in default
 * SharedPreferences, so cancelAlarm and rescheduleAll can find them. Every method uses the Context
 * captured by the first getInstance call.
 */
package app.recorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import bz.rxla.audioplayer.services.DownloadScheduleServiceAM;
import bz.rxla.audioplayer.services.DownloadService2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class DownloadScheduler {

    /**
     * Appended to the package name to form the SharedPreferences key for the id list.
     */
    private final String prefKeySuffix = "DownloadScheduler";
    private static DownloadScheduler instance;
    /**
     * Set only on the first getInstance call, so contexts passed by later callers are ignored.
     */
    private static Context context;

    private DownloadScheduler() {
    }

    /**
     * Integer division truncates: 2,500 ms ahead gives 2, and a past date gives a negative count.
     */
    private long secondsUntil(Date future) {
        Date current = new Date();
        long diff = future.getTime() - current.getTime();
        return diff / 1000;
    }

    public static DownloadScheduler getInstance(Context context1) {
        if (instance == null) {
            instance = new DownloadScheduler();
            context = context1;
        }
        return instance;
    }

    /**
     * Id must parse as an int because it is the PendingIntent request code. With the same
     * component, this matches the intent scheduleDownload registered, so that alarm is cancelled.
     * The id is also dropped from the stored list.
     */
    public void cancelAlarm(String Id) {
        Intent alarmIntent = new Intent(context, DownloadScheduleServiceAM.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.valueOf(Id), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        removeScheduleId(context, Integer.valueOf(Id));
    }

    private void removeScheduleId(Context context, int id) {
        List<Integer> scheduleIds = loadScheduleIds(context);
        for (int i = 0; i < scheduleIds.size(); i++) {
            // Comparing an Integer with an int unboxes it, so values are compared. addScheduleId
            // keeps the list free of duplicates, so at most one entry matches.
            if (scheduleIds.get(i) == id) {
                scheduleIds.remove(i);
            }
        }
        saveScheduleIds(context, scheduleIds);
    }

    private void saveScheduleIds(Context context, List<Integer> scheduleIds) {
        JSONArray jsonArray = new JSONArray();
        for (Integer id : scheduleIds) {
            jsonArray.put(id);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getPackageName() + prefKeySuffix, jsonArray.toString());
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a following load sees the new list.
        editor.apply();
    }

    private List<Integer> loadScheduleIds(Context context) {
        List<Integer> scheduleIds = new ArrayList<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key reads as "[]", giving an empty list. If parsing fails partway, the
            // entries read before the failure are returned.
            JSONArray jsonArray = new JSONArray(prefs.getString(context.getPackageName() + prefKeySuffix, "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                scheduleIds.add(jsonArray.getInt(i));
            }
        } catch (Exception e) {
            // ignored
        }
        return scheduleIds;
    }

    private void addScheduleId(Context context, int id) {
        List<Integer> scheduleIds = loadScheduleIds(context);
        // Keeps each id in the list at most once.
        if (scheduleIds.contains(id)) {
            return;
        }
        scheduleIds.add(id);
        saveScheduleIds(context, scheduleIds);
    }

    /**
     * Returns true only when the enabled row with this id has started and has not yet run past its
     * duration. Example: with a start of 10:00, a duration of 30 and a time of 10:20, now is after
     * the start and 20 minutes is within 30, so the result is true. Any error gives false.
     */
    private boolean isScheduleActive(int scheduleId) {
        boolean isActive = false;
        DatabaseManager dbm = null;
        Cursor cursor = null;
        try {
            dbm = new DatabaseManager(context, "aceradio");
            dbm.open();
            SQLiteDatabase database = dbm.getReadableDatabase();
            String queryAll = "SELECT Id, stationId, name, URL,scheduleDate, imageUrl, duration, repeatDays FROM 'schedule' WHERE Id = ? AND isEnabled = ?";
            cursor = database.rawQuery(queryAll, new String[]{String.valueOf(scheduleId), "1"});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int scheduleDateColumnIndex = cursor.getColumnIndex("scheduleDate");
                    long scheduleDate = cursor.getLong(scheduleDateColumnIndex);
                    int durationColumnIndex = cursor.getColumnIndex("duration");
                    int duration = cursor.getInt(durationColumnIndex);
                    Date scheduleDateTime = new Date(scheduleDate);
                    Date currentDateTime = new Date();
                    long diffMillis = scheduleDateTime.getTime() - currentDateTime.getTime();
                    if (currentDateTime.getTime() >= scheduleDateTime.getTime()
                            && Math.abs(diffMillis) <= duration * 60 * 1000) {
                        isActive = true;
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbm != null) {
                dbm.close();
            }
        }
        return isActive;
    }

    /**
     * Sets isEnabled to 0 on every row, since the where clause is null; errors are swallowed.
     */
    private void disableAllSchedules() {
        DatabaseManager dbm = new DatabaseManager(context, "aceradio");
        dbm.open();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("isEnabled", "0");
            SQLiteDatabase database = dbm.getWritableDatabase();
            database.update("schedule", contentValues, null, null);
        } catch (Exception e) {
            // ignored
        }
        dbm.close();
    }

    /**
     * Counts rows with isEnabled 1, and any failure returns 0.
     */
    public int countEnabledSchedules() {
        try {
            DatabaseManager dbm = new DatabaseManager(context, "aceradio");
            dbm.open();
            SQLiteDatabase database = dbm.getReadableDatabase();
            String queryAll = "SELECT Id, stationId, name, URL,scheduleDate, imageUrl, duration, repeatDays FROM 'schedule' WHERE isEnabled = ?";
            Cursor cursor = database.rawQuery(queryAll, new String[]{"1"});
            int count = cursor.getCount();
            cursor.close();
            dbm.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the enabled row for scheduleId, and if that read fails it shows a toast and returns. A
     * row with blank repeatDays is disabled. Otherwise its scheduleDate moves to the next listed
     * weekday and its alarm is re-armed. A missing or disabled row leaves the loop with nothing to
     * do.
     */
    public void processSchedule(int scheduleId) {
        DatabaseManager dbm;
        Cursor cursor;
        try {
            dbm = new DatabaseManager(context, "aceradio");
            dbm.open();
            SQLiteDatabase database = dbm.getReadableDatabase();
            String queryAll = "SELECT Id, stationId, name, URL,scheduleDate, imageUrl, duration, repeatDays FROM 'schedule' WHERE Id = ? AND isEnabled = ?";
            cursor = database.rawQuery(queryAll, new String[]{String.valueOf(scheduleId), "1"});
        } catch (Exception e) {
            Toast.makeText(context, "Please try again", Toast.LENGTH_LONG).show();
            return;
        }
        while (cursor.moveToNext()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The output folder comes from the recordingPath preference and defaults to a folder
            // on external storage.
            String path = sharedPreferences.getString("recordingPath",
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/Streadio/Recordings/");
            int idColumnIndex = cursor.getColumnIndex("Id");
            int Id = cursor.getInt(idColumnIndex);
            int stationIdColumnIndex = cursor.getColumnIndex("stationId");
            cursor.getString(stationIdColumnIndex);
            int stationNameColumnIndex = cursor.getColumnIndex("name");
            String stationName = cursor.getString(stationNameColumnIndex);
            int urlColumnIndex = cursor.getColumnIndex("URL");
            String url = cursor.getString(urlColumnIndex);
            int imageUrlColumnIndex = cursor.getColumnIndex("imageUrl");
            String imageUrl = cursor.getString(imageUrlColumnIndex);
            int scheduleDateColumnIndex = cursor.getColumnIndex("scheduleDate");
            long scheduleDate = cursor.getLong(scheduleDateColumnIndex);
            int durationColumnIndex = cursor.getColumnIndex("duration");
            int duration = cursor.getInt(durationColumnIndex);
            int repeatDaysColumnIndex = cursor.getColumnIndex("repeatDays");
            String repeatDays = cursor.getString(repeatDaysColumnIndex);
            if (repeatDays.trim().isEmpty()) {
                // one-off schedule: disable it
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("isEnabled", "0");
                    SQLiteDatabase writeDatabase = dbm.getWritableDatabase();
                    writeDatabase.update("schedule", contentValues, "Id = " + String.valueOf(scheduleId), null);
                } catch (Exception e) {
                    // ignored
                }
                // Ends processing once the row is disabled, so a one-off is never re-armed.
                break;
            }
            // A non-numeric repeatDays entry throws NumberFormatException, which skips re-arming
            // and updating this row.
            try {
                String[] repeatList = repeatDays.split(",");
                // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so curDay runs from 0 for Sunday
                // to 6 for Saturday, the scale that repeatDays entries are compared on.
                int curDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                int nextRepeatDay = -1;
                // Picks the first entry, in list order, that is greater than today, or else the
                // first entry, for next week. Example: "1,3,5" on Wednesday (3) gives 5, and on
                // Friday (5) no entry is greater, so it gives 1.
                for (String repeatItem : repeatList) {
                    if (!repeatItem.isEmpty()) {
                        if (nextRepeatDay == -1) {
                            nextRepeatDay = Integer.parseInt(repeatItem);
                        }
                        int repeatDay = Integer.parseInt(repeatItem);
                        if (repeatDay > curDay) {
                            nextRepeatDay = Integer.parseInt(repeatItem);
                            break;
                        }
                    }
                }
                int daysForward = nextRepeatDay - curDay;
                // Adds a week when the chosen day is today or earlier. Example: next 5 on day 3
                // gives 2, and next 1 on day 5 gives -4 + 7 = 3.
                if (curDay >= nextRepeatDay) {
                    daysForward += 7;
                }
                Date futureDate = new Date(scheduleDate);
                long diffMillis = Math.abs(new Date().getTime() - futureDate.getTime());
                // Whole days between now and scheduleDate, on either side, truncated.
                long diffDays = TimeUnit.DAYS.convert(diffMillis, TimeUnit.MILLISECONDS);
                // Adds those days plus daysForward, as 24-hour days, to the stored date. Example:
                // a date stored 3 days 2 hours ago with daysForward 2 gives stored + 5 days, which
                // is two days from today at the stored clock time.
                long futureDateMilliseconds = scheduleDate + (diffDays + daysForward) * 24 * 60 * 60 * 1000;
                // Re-arms for the advanced time with isHls false. The row's scheduleDate is then
                // saved to match.
                DownloadScheduler.getInstance(context).scheduleDownload(String.valueOf(Id), url, imageUrl, path, stationName, String.valueOf(futureDateMilliseconds), String.valueOf(duration), false, repeatDays);
                ContentValues contentValues = new ContentValues();
                contentValues.put("scheduleDate", String.valueOf(futureDateMilliseconds));
                SQLiteDatabase writeDatabase = dbm.getWritableDatabase();
                writeDatabase.update("schedule", contentValues, "Id = ?", new String[]{String.valueOf(Id)});
            } catch (NumberFormatException e) {
                // ignored
            }
        }
        cursor.close();
        dbm.close();
    }

    /**
     * Parses futureDate as epoch milliseconds and duration as minutes, and malformed values throw
     * NumberFormatException to the caller. The branches follow the start time: ahead of now,
     * inside the window from the start to start plus duration, or after that window.
     */
    public void scheduleDownload(String Id, String url, String imageUrl, String path, String stationName, String futureDate, String duration, boolean isHls, String repeatDays) {
        long futureDateMilliseconds = Long.parseLong(futureDate);
        int durationInMinutes = Integer.parseInt(duration);
        Calendar futureDateInstance = Calendar.getInstance();
        futureDateInstance.setTimeInMillis(futureDateMilliseconds);
        Date futureDateTime = new Date(futureDateMilliseconds);
        Date currentDateTime = new Date();
        long diffMillis = futureDateTime.getTime() - currentDateTime.getTime();
        if (diffMillis > 0) {
            long delaySeconds = secondsUntil(futureDateTime);
            delaySeconds = delaySeconds + 1;
            // Cancelling first also removes the id from the stored list. addScheduleId adds it
            // back after the alarm is set.
            cancelAlarm(Id);
            Intent alarmIntent = new Intent(context, DownloadScheduleServiceAM.class);
            alarmIntent.putExtra("Id", Id);
            alarmIntent.putExtra("url", url);
            alarmIntent.putExtra("imageUrl", imageUrl);
            alarmIntent.putExtra("path", path);
            alarmIntent.putExtra("stationName", stationName);
            alarmIntent.putExtra("duration", duration);
            alarmIntent.putExtra("isHls", String.valueOf(isHls));
            alarmIntent.putExtra("futureDateMilliseconds", futureDate);
            alarmIntent.putExtra("repeatDays", repeatDays);
            // Uses the same request code and component as cancelAlarm, so that method can find
            // this alarm. FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.valueOf(Id), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Alarms fire at least 15 seconds ahead. Example: 5.4 s ahead gives 5 from
                // secondsUntil, 6 after the added second, then 15 here.
                delaySeconds = Math.max(15, delaySeconds);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // setAlarmClock takes a wall-clock time, while the older paths use elapsed
                    // realtime. Both are now plus the same delay.
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delaySeconds * 1000, pendingIntent), pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySeconds * 1000, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySeconds * 1000, pendingIntent);
                }
            }
            // The id is recorded even when no AlarmManager was returned.
            addScheduleId(context, Integer.valueOf(Id));
        } else if (currentDateTime.getTime() >= futureDateTime.getTime() && Math.abs(diffMillis) <= durationInMinutes * 60 * 1000) {
            // the recording window is already running: start for the remaining minutes
            try {
                // Returns without processing when the row is disabled or outside its window. If
                // parsing Id throws here, the service is still started.
                if (!isScheduleActive(Integer.parseInt(Id))) {
                    return;
                }
            } catch (Exception e) {
                // ignored
            }
            try {
                // Remaining whole minutes. Example: a duration of 60 with a start 25.5 minutes ago
                // gives diffMillis of -1,530,000, which is -25 after integer division, so 60 - 25
                // = 35.
                int durationDiff = durationInMinutes - Math.abs(((int) diffMillis) / 60000);
                Intent serviceIntent = new Intent(context, DownloadService2.class);
                serviceIntent.putExtra("Id", Id);
                serviceIntent.putExtra("url", url);
                serviceIntent.putExtra("path", path);
                serviceIntent.putExtra("stationName", stationName);
                serviceIntent.putExtra("duration", String.valueOf(durationDiff));
                serviceIntent.putExtra("imageUrl", imageUrl);
                serviceIntent.putExtra("isHls", false);
                serviceIntent.putExtra("repeatDays", repeatDays);
                // From Android O, starting a service from the background requires
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } catch (Exception e) {
                // ignored
            } finally {
                // Runs even when starting the service fails, so the row is still disabled or
                // advanced.
                getInstance(context).processSchedule(Integer.parseInt(Id));
            }
        } else {
            // A start past its window is not recorded; processSchedule disables a one-off or
            // advances a repeating row.
            getInstance(context).processSchedule(Integer.parseInt(Id));
        }
    }

    /**
     * Cancels every tracked alarm, and each call also removes its id from the stored list. It then
     * disables all rows, and nothing is re-armed.
     */
    public void rescheduleAll() {
        List<Integer> scheduleIds = loadScheduleIds(context);
        for (Integer id : scheduleIds) {
            cancelAlarm(String.valueOf(id));
        }

        disableAllSchedules();
    }
}
