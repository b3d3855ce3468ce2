/*
 * Stores typed values in the private SharedPreferences file "CueSharedPreferences". Most writes
 * pass their editor to PrefsCommitTask through applyAsync, while putBooleanNow commits on the
 * calling thread. Doubles are kept as strings and ints as longs, so each getter must read the
 * matching type.
 */
package app.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;

public class Preferences {

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("CueSharedPreferences", Context.MODE_PRIVATE);
    }

    private void applyAsync(SharedPreferences.Editor edit) {
        new PrefsCommitTask(this, edit).execute();
    }

    /**
     * Kept as a string because SharedPreferences has no double type; getDouble parses it back.
     */
    public void putDouble(String k, double v) {
        applyAsync(prefs.edit().putString(k, Double.toString(v)));
    }

    public void putInt(String k, int v) {
        Integer boxed = v;
        if ((Object) boxed instanceof BigInteger) {
            BigInteger bi = (BigInteger) (Object) boxed;
            applyAsync(prefs.edit().putString(k, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBCaWdJbnRlZ2Vy" + bi.toString(36)));
        } else {
            // Stored with putLong, which getInt reads back with getLong.
            applyAsync(prefs.edit().putLong(k, boxed.longValue()));
        }
    }

    public void putString(String k, String v) {
        // A value starting with either reserved prefix is dropped, and the method returns without
        // writing. A null value throws NullPointerException here.
        if (v.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu")) {
            Exception error = new Exception("This string cannot be stored as it clashes with special identifier prefixes.");
            return;
        }

        if (v.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBCaWdJbnRlZ2Vy")) {
            Exception error = new Exception("This string cannot be stored as it clashes with special identifier prefixes.");
            return;
        }

        applyAsync((prefs.edit().putString(k, v)));
    }

    public void putBoolean(String k, boolean v) {
        applyAsync((prefs.edit().putBoolean(k, v)));
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public double getDouble(String k) {
        String d = prefs.getString(k, null);
        // A missing key gives 0, and a stored non-numeric string throws NumberFormatException.
        return d != null ? Double.valueOf(d) : 0;
    }

    public void putBooleanNow(String k, boolean v) {
        // commit() blocks until the value is written, and its boolean result is discarded.
        prefs.edit().putBoolean(k, v).commit();
    }

    public long getInt(String k) {
        // putInt stores ints as longs.
        return prefs.getLong(k, 0);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }
}
