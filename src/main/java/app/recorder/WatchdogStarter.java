/*
 * Posts the recorder's ProgressWatchdog to the main-looper handler, so the watchdog ticks run on
 * the main thread.
 */
package app.recorder;

class WatchdogStarter implements Runnable {
    final FfmpegRecorder recorder;
    WatchdogStarter(FfmpegRecorder recorder) { this.recorder = recorder; }
    @Override
    public void run() {
        recorder.watchdogHandler.post(recorder.watchdogRunnable);
    }
}
