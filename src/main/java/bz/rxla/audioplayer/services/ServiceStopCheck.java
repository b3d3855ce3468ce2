/*
 * Checks once a second on the main handler until the download service has no recorder ids left,
 * then clears stopping and shuts the service down.
 */
package bz.rxla.audioplayer.services;

class ServiceStopCheck implements Runnable {

    final DownloadService2 service;

    ServiceStopCheck(DownloadService2 s){
        service = s;
    }

    @Override
    public void run() {
        if (service.recorderIds.size() <= 0) {
            service.stopping = false;
            service.shutdownService();
        } else
            service.mainHandler.postDelayed(this, 1000);
    }
}
