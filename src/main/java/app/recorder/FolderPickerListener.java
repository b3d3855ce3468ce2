/*
 * Handles the result of a folder pick. On success it turns the chosen URI into a file path and
 * saves both that path and the raw URI path in Preferences. It then sends
 * audio.onCustomRecordingPath and takes persistable read and write permission on the URI. It
 * returns true only for a successful result whose path is not empty.
 */
package app.recorder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.PluginRegistry;

/**
 * ActivityResult implementation for Android's Storage Access Framework
 */
final class FolderPickerListener implements PluginRegistry.ActivityResultListener {
    final PluginRegistry.Registrar registrar;

    FolderPickerListener(PluginRegistry.Registrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK) {


            Uri dirUri = resultData.getData();
            String path = RecordingUtil.resolveUriPath(AudioPlayerPlugin.context, dirUri);
            // A null or empty resolved path returns false before anything is saved or any
            // permission is taken.
            if (path != null && !path.isEmpty()) {
                new Preferences(AudioPlayerPlugin.context).putString("customRecordingPath", path);
                new Preferences(AudioPlayerPlugin.context).putString("customRecordingUriPath", dirUri.getPath());
                AudioPlayerPlugin.getInstance().sendEvent("audio.onCustomRecordingPath", path);
            } else {
                return false;
            }

            // Masks the flags on the result intent down to the read and write grant bits, which
            // are then passed to takePersistableUriPermission.
            final int takeFlags = resultData.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            registrar.activity().getContentResolver().takePersistableUriPermission(dirUri, takeFlags);
            return true;
        }

        return false;
    }
}
