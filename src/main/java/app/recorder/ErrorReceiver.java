/*
 * On any broadcast, asks the recorder whether the network is available. Only when it is not, and
 * saveToCustomLocation is false, does it write err17 through the recorder's writeLog.
 */
package app.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ErrorReceiver extends BroadcastReceiver {

    final FallbackRecorder recorder;

    ErrorReceiver(FallbackRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean networkUp = recorder.isNetworkAvailable();
        if (!networkUp && !recorder.saveToCustomLocation) {
            recorder.writeLog("err17");
        }
    }

}
