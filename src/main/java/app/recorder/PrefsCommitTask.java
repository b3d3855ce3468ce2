/*
 * Commits a SharedPreferences editor on a background thread through AsyncTask and returns the
 * result of commit(). onPostExecute does nothing with that result.
 */
package app.recorder;

import android.content.SharedPreferences;
import android.os.AsyncTask;

class PrefsCommitTask extends AsyncTask<Void, Void, Boolean> {
    final Preferences prefs;
    final SharedPreferences.Editor editor;

    PrefsCommitTask(Preferences prefs, SharedPreferences.Editor editor) {
        this.prefs = prefs;
        this.editor = editor;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return editor.commit();
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }
}
