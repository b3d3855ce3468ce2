/*
 * Wraps an SQLiteOpenHelper for one database file in the app's database directory, holding the
 * schedule table. The constructor only resolves the path. open() creates the helper, and both
 * database getters return null until it has run. close() releases the current helper, and a later
 * open() makes a new one.
 */
package app.recorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private String databasePath;
    private Context context;
    private ScheduleOpenHelper helper;

    public DatabaseManager(Context context, String dbName) {
        this.context = context;
        // Example: dbName "aceradio" resolves to aceradio.db under the context's database
        // directory.
        this.databasePath = context.getDatabasePath(dbName + ".db").getAbsolutePath();
    }

    private static class ScheduleOpenHelper extends SQLiteOpenHelper {

        public ScheduleOpenHelper(Context context, String databasePath) {
            // Schema version 8. onCreate creates the schedule table that the upgrade steps
            // extend.
            super(context, databasePath, null, 8);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS schedule (Id INTEGER PRIMARY KEY, stationId TEXT, name TEXT, URL TEXT, "
                    + "scheduleDate INTEGER, imageUrl TEXT, duration INTEGER, repeatDays TEXT, isEnabled INTEGER DEFAULT (1));");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //add repeat days TEXT column
            if (oldVersion < 6 || newVersion == 6) {
                db.execSQL("ALTER TABLE schedule ADD repeatDays TEXT;");
            }
            if (oldVersion < 7 || newVersion == 7) {
                db.execSQL("ALTER TABLE schedule ADD isEnabled INTEGER DEFAULT (1);");
            }
        }
    }

    public void close() {
        if (null != helper)
            helper.close();
    }

    public SQLiteDatabase getReadableDatabase() {
        if (helper == null) {
            return null;
        }
        // A locked database yields null instead of the exception, so callers must handle null.
        try {
            return helper.getReadableDatabase();
        } catch (SQLiteDatabaseLockedException ex) {
            return null;
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        if (helper == null) {
            return null;
        }
        // Unlike the readable getter, exceptions from opening here reach the caller.
        return helper.getWritableDatabase();
    }

    public void open() {
        helper = new ScheduleOpenHelper(context, databasePath);
    }
}
