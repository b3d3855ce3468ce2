/*
 * Runs five seconds after retryDownload() to resume ffmpeg, then clears retrying so later failures
 * can schedule another retry.
 */
package app.recorder;

class RetryTask implements Runnable {
    final FfmpegRecorder recorder;
    RetryTask(FfmpegRecorder recorder) { this.recorder = recorder; }
    @Override
    public void run() {
        recorder.resumeDownload();
        recorder.retrying = false;
    }
}
