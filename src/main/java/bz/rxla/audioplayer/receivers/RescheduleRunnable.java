/*
 * Runs BootReceiver.rescheduleRecordings with a stored context; it is the delayed retry posted
 * after the first pass hits a locked database.
 */
package bz.rxla.audioplayer.receivers;

import android.content.Context;

class RescheduleRunnable implements Runnable {
    final BootReceiver receiver;
    final Context context;
    RescheduleRunnable(BootReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context=context;
    }


    @Override
    public void run() {

        receiver.rescheduleRecordings(context);

    }

}
