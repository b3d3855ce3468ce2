/*
 * Broadcast receiver for the download service that, on Android 6.0 and later, checks whether the
 * device is in idle mode when a broadcast arrives and, if so, schedules the service's keep-alive
 * and calls onStart on every recorder in the registry.
 */
package bz.rxla.audioplayer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.recorder.PlayerRegistry;
import app.recorder.RecordingUtil;
import app.recorder2.StreamRecorder;

import java.util.Map;

class DeviceIdleReceiver extends BroadcastReceiver {

    final DownloadService2 service;

    DeviceIdleReceiver(DownloadService2 s){
        service = s;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RecordingUtil.noOp("DownloadService2", "Is device idle? " + service.powerManager.isDeviceIdleMode());
            // The idle state is read again here rather than reused from the log line, and nothing
            // is done when the device is not idle.
            if (service.powerManager.isDeviceIdleMode()) {
                service.scheduleKeepAlive();
                for (Map.Entry<Integer, StreamRecorder> e : PlayerRegistry.getRecorders().entrySet()) {
                    e.getValue().onStart();
                }
            }
        }
    }
}
