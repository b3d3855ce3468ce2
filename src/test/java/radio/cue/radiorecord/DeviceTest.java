/*
 * Robolectric tests that launch the app through AppRunner and call its channel methods by name, on
 * "app.channel" and "bz.rxla.flutter/audio". They check the answers against shadowed platform
 * state: typed settings and their defaults, strings Preferences refuses to keep, storage paths,
 * the path of an opened file, power-save, debug and user-agent answers, and the screens the
 * permission calls start. Each test launches its own app, and stored values are read only after
 * app.pass.
 */
package radio.cue.radiorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static radio.cue.radiorecord.TestMedia.args;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import app.recorder.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Calls method with no arguments on "app.channel" and gives element 0 of the answer. Tests
     * that expect an action instead read element 1 and compare it with true.
     */
    static Object app(AppRunner app, String method) {
        return app.call("app.channel", method, null)[0];
    }

    @Test
    public void settingsGiveBackWhatWasStoredAndDefaultsForTheRest() {
        AppRunner app = AppRunner.launch(null, false);
        String audio = "bz.rxla.flutter/audio";
        // Each setter answers true at element 1.
        assertEquals(true, app.call(audio, "setBool", args("key", "flag", "value", true))[1]);
        assertEquals(true, app.call(audio, "setDouble", args("key", "volume", "value", 0.75))[1]);
        assertEquals(true, app.call(audio, "setInt", args("key", "count", "value", 42))[1]);
        assertEquals(true, app.call(audio, "setString", args("key", "name", "value", "Jazz"))[1]);
        app.pass(500);
        assertEquals(true, app.audio("getBool", args("key", "flag")));
        assertEquals(0.75, app.audio("getDouble", args("key", "volume")));
        // The int comes back as a Long, so 42L is needed, since assertEquals would find Integer 42
        // unequal.
        assertEquals(42L, app.audio("getInt", args("key", "count")));
        assertEquals("Jazz", app.audio("getString", args("key", "name")));
        // Keys never set give the type's default: false, 0.0, 0L, and null for a string.
        assertEquals(false, app.audio("getBool", args("key", "none")));
        assertEquals(0.0, app.audio("getDouble", args("key", "none")));
        assertEquals(0L, app.audio("getInt", args("key", "none")));
        assertNull(app.audio("getString", args("key", "none")));
    }

    @Test
    public void stringsWithAReservedPrefixAreNotStored() {
        AppRunner app = AppRunner.launch(null, false);
        Preferences preferences = new Preferences(AppRunner.app());
        // Both values begin with a reserved prefix followed by ":x". They read back as null, while
        // the plain value under c is kept.
        preferences.putString("a", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu:x");
        preferences.putString("b", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBCaWdJbnRlZ2Vy:x");
        preferences.putString("c", "plain");
        app.pass(300);
        assertNull(preferences.getString("a"));
        assertNull(preferences.getString("b"));
        assertEquals("plain", preferences.getString("c"));
    }

    @Test
    public void storagePathsAnswerTheRemovableVolumeAndTheCustomPath() {
        AppRunner app = AppRunner.launch(null, false);
        // With no removable volume, the path is null.
        assertNull(app.audio("getSDCardPath", null));
        ShadowEnvironment.addExternalDir("removable");
        File[] dirs = AppRunner.app().getExternalFilesDirs(null);
        // Marks the last of the app's external files dirs as removable, and its absolute path
        // becomes the answer.
        ShadowEnvironment.setExternalStorageRemovable(dirs[dirs.length - 1], true);
        assertEquals(dirs[dirs.length - 1].getAbsolutePath(), app.audio("getSDCardPath", null));
        // A path stored under customRecordingPath is what getCustomRecordingPath gives once
        // app.pass(300) has run.
        new Preferences(AppRunner.app()).putString("customRecordingPath", "/storage/emulated/0/Music");
        app.pass(300);
        assertEquals("/storage/emulated/0/Music", app.audio("getCustomRecordingPath", null));
    }

    @Test
    public void getUriGivesTheOpenedFileOnceAndThenOnlyNewIntents() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Recordings/show.cra"));
        AppRunner app = AppRunner.launch(view, false);
        // The VIEW intent's file URI gives just its path. The second call gives "" because the
        // path is handed out only once.
        assertEquals("/sdcard/Recordings/show.cra", app(app, "getUri"));
        assertEquals("", app(app, "getUri"));
        // A new intent with a recordUri extra gives that string as it is.
        app.activity.newIntent(new Intent().putExtra("recordUri", "/sdcard/Recordings/next.cra"));
        assertEquals("/sdcard/Recordings/next.cra", app(app, "getUri"));
        // The same VIEW intent, flagged FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, gives "" rather than
        // the file again.
        app.activity.newIntent(new Intent(view).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals("", app(app, "getUri"));
    }

    @Test
    public void deviceStateCalls() {
        AppRunner app = AppRunner.launch(null, false);
        assertEquals(false, app(app, "isPowerSaveOn"));
        // Power-save follows the PowerManager shadow, set here to true.
        shadowOf((PowerManager) AppRunner.app().getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        assertEquals(true, app(app, "isPowerSaveOn"));
        assertEquals(false, app(app, "isDebug"));
        // isDebug follows FLAG_DEBUGGABLE in the app's ApplicationInfo, which is changed in place
        // here.
        AppRunner.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(true, app(app, "isDebug"));
        assertEquals(false, app(app, "isGrantedAllFilesAccess"));
        // The user agent must match that of a fresh WebView under Robolectric.
        assertEquals(new WebView(AppRunner.app()).getSettings().getUserAgentString(), app(app, "getWebUserAgent"));
    }

    @Test
    public void getAllFilesAccessAndSdRootPermissionOpenTheirScreens() {
        AppRunner app = AppRunner.launch(null, false);
        ShadowActivity activity = shadowOf(app.activity.get());
        // getAllFilesAccess answers true and starts the all-files access settings screen for this
        // package's URI.
        assertEquals(true, app.call("app.channel", "getAllFilesAccess", null)[1]);
        Intent settings = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:radio.cue.radiorecord"), settings.getData());
        // sdRootPermission starts the document tree picker for a result with request code 42, and
        // the audio channel's call of the same name does likewise.
        assertEquals(true, app.call("app.channel", "sdRootPermission", null)[1]);
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(42, picker.requestCode);
        assertEquals(true, app.call("bz.rxla.flutter/audio", "sdRootPermission", null)[1]);
        assertEquals(42, activity.getNextStartedActivityForResult().requestCode);
    }
}
