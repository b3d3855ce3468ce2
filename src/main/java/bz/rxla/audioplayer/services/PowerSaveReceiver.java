/*
 * On Android 5.0 and 5.1 only, when a broadcast arrives while power-save mode is on, writes a
 * fixed log code to every recorder whose id the download service lists.
 */
package bz.rxla.audioplayer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.recorder.PlayerRegistry;

class PowerSaveReceiver extends BroadcastReceiver {

    final DownloadService2 service;

    PowerSaveReceiver(DownloadService2 s){
        service = s;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (service.powerManager.isPowerSaveMode() && service.recorderIds != null && service.recorderIds.size() > 0) {
                for (int i = 0; i < service.recorderIds.size(); i++) {
                    // Ids are held as strings and parsed back to Integer keys for the registry
                    // lookup.
                    PlayerRegistry.getRecorder(Integer.valueOf(service.recorderIds.get(i))).writeLog("err50");
                }
            }
        }
    }
}
