/*
 * Recorder listener for the download service that mirrors each recorder's state into its
 * notification and tears the recorder down when it stops or completes. When the last recorder id
 * is removed, the service shuts itself down. Each completed recording adds its description to the
 * service's parameters map. The map is joined into a comma-separated summary that
 * RecordingCompleteTask shows three seconds later.
 */
package bz.rxla.audioplayer.services;

import android.os.Handler;
import android.os.Looper;

import app.recorder.PlayerRegistry;
import app.recorder.StringRes;
import app.listener.RecorderListener;
import app.notification.RecorderNotification;
import app.recorder2.StreamRecorder;

import java.util.Map;

class DownloadListener implements RecorderListener {

    final DownloadService2 service;

    DownloadListener(DownloadService2 s){
        service = s;
    }

    @Override
    public void onProgress(StreamRecorder task, long downloadedTimeMs) {
        // Elapsed time reaches the notification only when isRunning returns false; calls made
        // while it returns true are ignored.
        if(task.isRunning())
            return;

        if (service.recorderNotifications.get(task.getId()) != null)
            service.recorderNotifications.get(task.getId()).updateElapsed(downloadedTimeMs);

    }

    @Override
    public void onStateChanged(StreamRecorder task, StreamRecorder.State state) {
        // Connecting and processing show an indeterminate bar with matching status text, while
        // downloading and error reset the bar to 0 of 0 and show the plain recording text.
        if (state == StreamRecorder.State.PROCESSING
                || state == StreamRecorder.State.CONNECTING) {
            if (service.recorderNotifications.get(task.getId()) != null) {
                RecorderNotification notification = service.recorderNotifications.get(task.getId());
                notification.updateProgress(0, 100, true);
                notification.updateText(service.getResources().getString(state == StreamRecorder.State.CONNECTING ? StringRes.notification_recording_connecting : StringRes.notification_recording_processing), false);

            }
        } else if (state == StreamRecorder.State.DOWNLOADING
                || state == StreamRecorder.State.ERROR) {
            if (service.recorderNotifications.get(task.getId()) != null) {
                RecorderNotification notification = service.recorderNotifications.get(task.getId());
                notification.updateProgress(0, 0, false);
                notification.updateText(service.getResources().getString(StringRes.notification_recording), false);
            }
        }

        // Stopped and complete fall through the chain above, so only this block handles them;
        // remove returns the notification so it is cancelled in the same step.
        if (state == StreamRecorder.State.STOPPED || state == StreamRecorder.State.COMPLETE) {
            if (service.recorderNotifications.get(task.getId()) != null)
                service.recorderNotifications.remove(task.getId()).cancel();

            if(PlayerRegistry.getRecorder(task.getId()) != null) {
                PlayerRegistry.getRecorder(task.getId()).removeListener(service.recorderListeners.get(task.getId()));
                // The slot is set to null, not removed, so the key stays in recorderListeners.
                service.recorderListeners.put(task.getId(), null);
                service.recorderIds.remove(String.valueOf(task.getId()));
                PlayerRegistry.unregisterRecorder(task.getId());
            }

            // With no ids left, the service is shut down unless a stop is already under way, and
            // it leaves the foreground and stops itself in either case.
            if (service.recorderIds.size() <= 0) {
                if(!service.stopping)
                    service.shutdownService();
                service.stopForeground(true);
                service.stopSelf();
            }

            if (state == StreamRecorder.State.COMPLETE) {
                try {
                    // The description is both key and value, so several completions with the same
                    // description appear once in the summary.
                    if (service.parameters.get(task.getDescription()) == null)
                        service.parameters.put(task.getDescription(), task.getDescription());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                service.logBuilder = new StringBuilder();

                for (Map.Entry<String, String> entry : service.parameters.entrySet()) {
                    if (service.logBuilder.length() > 0)
                        service.logBuilder.append(", ");

                    service.logBuilder.append(entry.getValue());
                }

                // A non-null handler means a summary is already scheduled. Completions within the
                // 3000 ms window only rebuild logBuilder, which the pending task reads when it
                // runs and then clears the handler.
                if (service.handler == null) {
                    service.handler = new Handler(Looper.getMainLooper());
                    service.handler.postDelayed(new RecordingCompleteTask(this, task), 3000);
                }
            } else {
                // A stopped recorder drops its description so it is left out of the next summary.
                if (service.parameters.get(task.getDescription()) != null)
                    service.parameters.remove(task.getDescription());
            }
        }
    }
}
