package app.listener;

import java.util.ArrayList;

/**
 * Callbacks for the recording file lists: one file that completed or failed, or a whole list that
 * changed.
 */
public interface PlaylistListener {
    void onFileCompleted(String path);
    void onFileError(String path);
    void onProcessingFilesChanged(ArrayList<String> paths);
    void onConnectingFilesChanged(ArrayList<String> paths);
    void onRecordingFilesChanged(ArrayList<String> paths);
}
