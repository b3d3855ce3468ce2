/*
 * Ticks once a second on the main looper, adding 1000 ms to progressElapsed. After 30 seconds
 * without a reset, while neither paused nor running, it logs err15, retries and starts a fresh
 * watchdog chain; otherwise it reposts itself.
 */
package app.recorder;

class ProgressWatchdog implements Runnable {
    final FfmpegRecorder recorder;

    ProgressWatchdog(FfmpegRecorder recorder) { this.recorder = recorder; }

    @Override
    public void run() {
        recorder.progressElapsed += 1000;
        if (recorder.progressElapsed >= 30000 && !recorder.isRunning() && !recorder.paused) {
            recorder.log("FFMpeg onProgress timout, retrying");
            recorder.writeLog("err15");
            recorder.retryDownload();
            recorder.startWatchdog();
        } else {
            recorder.watchdogHandler.postDelayed(this, 1000);
        }
    }
}
