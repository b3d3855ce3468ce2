/*
 * Copies FallbackRecorder states onto the FfmpegRecorder that created it, with a null path, and
 * unregisters the connectivity receiver once the downloader reports STOPPED or COMPLETE.
 */
package app.recorder;

import app.listener.RecorderListener;
import app.recorder2.StreamRecorder;

// listener for FallbackRecorder state changes
class RecorderStateListener implements RecorderListener {
    final FfmpegRecorder recorder;

    RecorderStateListener(FfmpegRecorder recorder) { this.recorder = recorder; }

    @Override
    public void onProgress(StreamRecorder rec, long progress) {
        // no-op
    }

    @Override
    public void onStateChanged(StreamRecorder rec, StreamRecorder.State state) {
        if (state == StreamRecorder.State.STOPPED || state == StreamRecorder.State.COMPLETE) {
            recorder.unregisterNetworkReceiver();
        }
        recorder.setState(null, state);
    }
}
