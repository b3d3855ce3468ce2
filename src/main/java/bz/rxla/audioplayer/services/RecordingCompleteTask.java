/*
 * Delayed main-thread task that shows the recording-complete notification with the recorder's
 * output path and the service's comma-joined summary.
 */
package bz.rxla.audioplayer.services;

import app.recorder.StringRes;
import app.notification.RecorderNotification;
import app.recorder2.StreamRecorder;

class RecordingCompleteTask implements Runnable {

    final DownloadListener owner;
    final StreamRecorder task;

    RecordingCompleteTask(DownloadListener owner, StreamRecorder task){
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        // Clearing the handler lets the next completion schedule a new summary, and the status
        // notifier is created on first use and then reused.
        owner.service.handler = null;
        if (owner.service.statusNotifier == null)
            owner.service.statusNotifier = new RecorderNotification(owner.service.getApplicationContext(), 8);
        if (owner.service.statusNotifier != null)
            owner.service.statusNotifier.showWithSubtitle(owner.service.getResources().getString(StringRes.notification_recording_complete), true, task.getOutputPath(), owner.service.logBuilder.toString());
    }
}
