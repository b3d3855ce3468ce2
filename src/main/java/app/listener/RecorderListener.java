/*
 * Callbacks through which StreamRecorder reports progress values and state changes to listeners.
 */
package app.listener;

import app.recorder2.StreamRecorder;

public interface RecorderListener  {
    void onProgress(StreamRecorder recorder, long remainingMillis);
    void onStateChanged(StreamRecorder instance, StreamRecorder.State state);
}
