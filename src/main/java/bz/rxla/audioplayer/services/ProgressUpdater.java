/*
 * Runnable that shows buffering progress in the player notification and reposts itself every 200
 * ms while the service's progress flag is on and no stop is requested.
 */
package bz.rxla.audioplayer.services;

class ProgressUpdater implements Runnable {

    final PlayerService service;

    ProgressUpdater(PlayerService s) {
        service = s;
    }

    @Override
    public void run() {
        if(service.stopRequested)
            return;
        int progress = 0;
        if(service.session != null && service.session.player != null)
            progress = (int)((((double)service.session.player.l() / (double)service.session.bufferForPlaybackMs) * 100));
        if(service.session != null && service.session.player != null) {
            if (progress >= 100)
                service.notificationHelper.updateMetadata(service.session.stationName, service.session.showName);
            else
                service.notificationHelper.updateBuffering(true, progress);
        }
        if(service.progressRunning && !service.stopRequested)
            service.handler.postDelayed(this, 200);
    }
}
