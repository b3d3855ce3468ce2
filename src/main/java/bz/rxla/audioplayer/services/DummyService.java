/*
 * Receives the keep-alive alarm that DownloadService2 sets and cancels; onReceive ignores the
 * broadcast.
 */
package bz.rxla.audioplayer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DummyService extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
