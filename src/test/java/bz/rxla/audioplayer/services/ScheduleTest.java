/*
 * Drives the recording scheduler end to end under Robolectric. Rows go straight into the
 * "schedule" table of the "aceradio" database, and then the plugin's "runSchedule" call, the
 * scheduler itself or a boot broadcast arms alarms for them. The tests then check the shadow alarm
 * and notification managers, the row's isEnabled and scheduleDate columns, and the recording file.
 * Timing runs on two clocks: app.pass lets real time go by for the recorder threads, while the
 * main looper's clock is moved on by idleFor, so a slot of minutes can end within seconds.
 */
package bz.rxla.audioplayer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radio.cue.radiorecord.TestMedia.args;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.recorder.DatabaseManager;
import app.recorder.FileSignature;
import app.recorder.PlayerRegistry;
import app.recorder.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import radio.cue.radiorecord.AppRunner;
import radio.cue.radiorecord.TestMedia;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Each call opens its own DatabaseManager and closes it again, so no connection stays open
     * between a test's steps.
     */
    static void insert(int id, String url, long start, int minutes, String repeatDays) {
        DatabaseManager db = new DatabaseManager(AppRunner.app(), "aceradio");
        db.open();
        ContentValues row = new ContentValues();
        row.put("Id", id);
        row.put("stationId", "s" + id);
        row.put("name", "Jazz FM");
        row.put("URL", url);
        row.put("scheduleDate", start);
        row.put("imageUrl", "");
        row.put("duration", minutes);
        row.put("repeatDays", repeatDays);
        db.getWritableDatabase().insert("schedule", null, row);
        db.close();
    }

    /** {isEnabled, scheduleDate} of the row. */
    static long[] row(int id) {
        DatabaseManager db = new DatabaseManager(AppRunner.app(), "aceradio");
        db.open();
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT isEnabled, scheduleDate FROM schedule WHERE Id = ?",
                new String[]{String.valueOf(id)})) {
            cursor.moveToNext();
            return new long[]{cursor.getLong(0), cursor.getLong(1)};
        } finally {
            db.close();
        }
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppRunner.app().getSystemService(Context.ALARM_SERVICE));
    }

    static Notification notification(int id) {
        // Returns null when nothing was posted under that id, which the tests use to check that no
        // notification appeared.
        return shadowOf((NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    static Object runSchedule(AppRunner app, int id, String url, long start, int minutes, String repeatDays) {
        // All numbers go over the channel as strings, so start and minutes are turned into text
        // here.
        return app.audio("runSchedule", args("scheduleId", String.valueOf(id), "url", url, "imageUrl", "", "path", "/unused/",
                "stationName", "Jazz FM", "futureDateMilliseconds", String.valueOf(start), "duration", String.valueOf(minutes),
                "repeatDays", repeatDays));
    }

    /** Lets the recorders' threads run for realMs while the main looper's clock goes on looperMs. */
    static void fastForward(AppRunner app, long realMs, long looperMs) {
        // The run is split into 50 ms slices so the recorder threads and the looper move forward
        // together. For example, realMs 4000 and looperMs 62000 give 80 steps, each idling the
        // looper for 62000/80 − 50 = 725 ms. If realMs is under 50, steps is 0 and the loop never
        // runs, so looperMs / steps is never evaluated.
        long steps = realMs / 50;
        for (int i = 0; i < steps; i++) {
            app.pass(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(looperMs / steps - 50));
        }
    }

    @Test
    public void runScheduleArmsAnAlarmAndTheCancelsRemoveThem() {
        AppRunner app = AppRunner.launch(null, false);
        long start = System.currentTimeMillis() + 3600000;
        insert(5, "http://127.0.0.1:1/a", start, 30, "");
        insert(6, "http://127.0.0.1:1/b", start, 30, "");
        assertEquals(true, runSchedule(app, 5, "http://127.0.0.1:1/a", start, 30, ""));
        assertEquals(true, runSchedule(app, 6, "http://127.0.0.1:1/b", start, 30, ""));
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        assertEquals(2, armed.size());
        assertEquals("5", shadowOf(armed.get(0).operation).getSavedIntent().getStringExtra("Id"));
        // The armed trigger time may differ from the requested start by up to 2 seconds.
        assertEquals(start, armed.get(0).triggerAtTime, 2000);
        assertEquals(true, app.audio("scheduleCancel", "5"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(true, app.audio("scheduleCancelAll", null));
        assertEquals(0, alarms().getScheduledAlarms().size());
        // Cancelling also clears isEnabled in the table, not only the alarm.
        assertEquals(0, row(5)[0]);
        assertEquals(0, row(6)[0]);
    }

    @Test
    public void aDueAlarmRecordsTheSlotWithNotifications() throws Exception {
        String stream = TestMedia.live("/scheduled", TestMedia.tone(10));
        AppRunner app = AppRunner.launch(null, false);
        long start = System.currentTimeMillis() + 1000;
        insert(7, stream, start, 1, "");
        runSchedule(app, 7, stream, start, 1, "");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        // The start is 1 s ahead, so waiting 1.5 s makes the slot due before the alarm is fired by
        // hand.
        app.pass(1500);
        alarms().fireAlarm(alarm);
        app.pass(500);
        assertTrue(app.services.containsKey(DownloadService2.class));
        // A row with no repeat days is switched off once its alarm fires.
        assertEquals(0, row(7)[0]);
        assertEquals("{{app_name}} is recording".replace("{{app_name}}", "Streadio"),
                text(notification(7), Notification.EXTRA_TITLE));
        // Recorder notifications are kept in a sorted map, and the first key is the live
        // recorder's notification id.
        int recorderId = DownloadService2.recorderNotifications.firstKey();
        assertEquals("Jazz FM", text(notification(recorderId), Notification.EXTRA_TITLE));
        assertEquals("Stop", notification(recorderId).actions[0].title.toString());
        // This moves the looper past the one-minute slot in 4 real seconds, so the recorder stops
        // on its own.
        fastForward(app, 4000, 62000);
        app.pass(4000);
        assertEquals(0, DownloadService2.recorderNotifications.size());
        assertTrue(!app.services.containsKey(DownloadService2.class));
        Notification done = notification(8);
        assertEquals("Recording complete", text(done, Notification.EXTRA_TITLE));
        assertEquals("Jazz FM", text(done, Notification.EXTRA_TEXT));
        String path = shadowOf(done.contentIntent).getSavedIntent().getStringExtra("recordUri");
        assertTrue(path.endsWith("/Jazz FM.cra") && FileSignature.hasSignature(path));
        // More than 16000 bytes beyond the header shows that audio was actually written, not just
        // the signature.
        assertTrue(new File(path).length() > FileSignature.HEADER_SIZE + 16000);
    }

    @Test
    public void aRepeatingRowMovesToItsNextDayWithANewAlarm() {
        AppRunner app = AppRunner.launch(null, false);
        // The one-hour slot ended an hour ago, so no recording should start and only the date
        // should move forward.
        long start = System.currentTimeMillis() - 120 * 60000;
        insert(9, "http://127.0.0.1:1/c", start, 60, "1,3,5");
        runSchedule(app, 9, "http://127.0.0.1:1/c", start, 60, "1,3,5");
        java.util.Calendar today = java.util.Calendar.getInstance();
        int day = today.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        int next = day < 1 ? 1 : day < 3 ? 3 : day < 5 ? 5 : 1;
        // Calendar counts Sunday as 1, so day runs from 0 (Sunday) to 6. For example, on Wednesday
        // day is 3, next is 5 and expected is start + 2 days. On Friday next wraps to 1, giving (1
        // − 5 + 7) % 7 = 3 days. A zero offset would count as a full week.
        long expected = start + ((next - day + 7) % 7 == 0 ? 7 : (next - day + 7) % 7) * 86400000L;
        // A repeating row stays enabled and is given the next day's time.
        assertEquals(1, row(9)[0]);
        assertEquals(expected, row(9)[1]);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(expected, alarms().getScheduledAlarms().get(0).triggerAtTime, 2000);
        assertTrue(!app.services.containsKey(DownloadService2.class));

        // Sunday (0) first, with a day that is not later than today.
        insert(10, "http://127.0.0.1:1/c", start, 60, "0," + Math.max(day, 1));
        runSchedule(app, 10, "http://127.0.0.1:1/c", start, 60, "0," + Math.max(day, 1));
        // For example, on Wednesday the repeat days are "0,3". Today's slot is already over, so
        // the next one is Sunday, 7 − 3 = 4 days on. On Sunday the days are "0,1", so Monday is 1
        // day on.
        assertEquals(start + (day == 0 ? 1 : 7 - day) * 86400000L, row(10)[1]);
    }

    @Test
    public void unpaidOptionsAreSwitchedOffBeforeAScheduledRecording() throws Exception {
        String stream = TestMedia.live("/unpaid", TestMedia.tone(10));
        AppRunner app = AppRunner.launch(null, false);
        Preferences preferences = new Preferences(AppRunner.app());
        preferences.putBooleanNow("saveAsMP3", true);
        preferences.putBooleanNow("saveToCustomLocation", true);
        // The five-minute slot began 10 s ago, so runSchedule starts recording at once instead of
        // arming an alarm.
        long start = System.currentTimeMillis() - 10000;
        insert(11, stream, start, 5, "");
        runSchedule(app, 11, stream, start, 5, "");
        app.pass(3000);
        assertEquals(false, preferences.getBoolean("saveAsMP3"));
        assertEquals(false, preferences.getBoolean("saveToCustomLocation"));
        app.pass(3000);
        int recorderId = DownloadService2.recorderNotifications.firstKey();
        String path = PlayerRegistry.getRecorder(recorderId).getOutputPath();
        // The file keeps the default name rather than going to the custom location that was
        // switched off.
        assertTrue(path, path.endsWith("/Jazz FM.cra"));

        // The notification's first action is Stop. Sending it ends the recording early, and the
        // file must still carry the signature.
        notification(recorderId).actions[0].actionIntent.send();
        app.pass(3000);
        assertEquals(0, DownloadService2.recorderNotifications.size());
        assertTrue(!app.services.containsKey(DownloadService2.class));
        assertTrue(FileSignature.hasSignature(path) && new File(path).length() > FileSignature.HEADER_SIZE);
    }

    @Test
    public void aRunningSlotRecordsItsMinutesLeftAndADisabledOneNothing() {
        AppRunner.launch(null, false);
        // The slot began 25.5 minutes ago, so 34.5 of its 60 minutes are left. The started service
        // is expected to get "35", the remaining minutes rounded up.
        long start = System.currentTimeMillis() - 25 * 60000 - 30000;
        insert(20, "http://127.0.0.1:1/f", start, 60, "");
        insert(21, "http://127.0.0.1:1/g", start, 60, "");
        ContentValues disabled = new ContentValues();
        disabled.put("isEnabled", 0);
        DatabaseManager db = new DatabaseManager(AppRunner.app(), "aceradio");
        db.open();
        db.getWritableDatabase().update("schedule", disabled, "Id = ?", new String[]{"21"});
        db.close();
        app.recorder.DownloadScheduler scheduler = app.recorder.DownloadScheduler.getInstance(AppRunner.app());
        scheduler.scheduleDownload("21", "http://127.0.0.1:1/g", "", "/unused/", "Jazz FM", String.valueOf(start), "60", false, "");
        // The disabled row starts no service even though its slot is running.
        assertEquals(null, shadowOf(AppRunner.app()).getNextStartedService());
        scheduler.scheduleDownload("20", "http://127.0.0.1:1/f", "", "/unused/", "Jazz FM", String.valueOf(start), "60", false, "");
        assertEquals("35", shadowOf(AppRunner.app()).getNextStartedService().getStringExtra("duration"));
    }

    @Test
    public void bootArmsEveryEnabledScheduleAgain() {
        AppRunner.launch(null, false);
        long start = System.currentTimeMillis() + 3600000;
        insert(12, "http://127.0.0.1:1/d", start, 30, "");
        insert(13, "http://127.0.0.1:1/e", start + 60000, 30, "");
        AppRunner.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aBootWhileTheSchedulesAreLockedTriesAgainFiveSecondsLater() {
        AppRunner.launch(null, false);
        insert(12, "http://127.0.0.1:1/d", System.currentTimeMillis() + 3600000, 30, "");
        // This connection holds an open transaction on the schedule database, so the boot handler
        // cannot use the table until endTransaction.
        SQLiteDatabase lock = SQLiteDatabase.openDatabase(AppRunner.app().getDatabasePath("aceradio.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        lock.beginTransaction();
        AppRunner.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // While the table is locked, no error notification is posted under id 2.
        assertEquals(null, notification(2));
        lock.endTransaction();
        lock.close();
        // The retry is expected after 5 seconds on the looper clock, once the lock is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aBootThatCannotReadTheSchedulesTellsTheUser() {
        AppRunner.launch(null, false);
        SQLiteDatabase broken = SQLiteDatabase.openOrCreateDatabase(AppRunner.app().getDatabasePath("aceradio.db"), null);
        // With the file's version set to 8, the boot broadcast is expected to arm nothing and to
        // show the reschedule error.
        broken.setVersion(8);
        broken.close();
        AppRunner.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(AppRunner.app().getString(app.recorder.StringRes.notification_reschedule_error),
                text(notification(2), Notification.EXTRA_TEXT));
    }
}
