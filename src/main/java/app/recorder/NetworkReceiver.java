/*
 * On a connectivity broadcast with no active network, logs err17 for retryable default-location
 * recordings and moves the recorder to CONNECTING unless its state is STOPPED; a restored network
 * triggers nothing here.
 */
package app.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.recorder2.StreamRecorder;

class NetworkReceiver extends BroadcastReceiver {
    final FfmpegRecorder recorder;

    NetworkReceiver(FfmpegRecorder recorder) { this.recorder = recorder; }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!recorder.isNetworkAvailable()) {
            if (!recorder.saveToCustomLocation && recorder.retryable) {
                recorder.writeLog("err17");
            }
            if (recorder.currentState != StreamRecorder.State.STOPPED) {
                recorder.setState(recorder.getOutputPath(), StreamRecorder.State.CONNECTING);
            }
        }
    }
}
