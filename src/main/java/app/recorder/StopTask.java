/*
 * Finishes a recording off the main thread. If ffmpeg was started, it first waits in 5-second
 * sleeps until bytes are written or waitCount reaches 10. It then kills the process, cleans up the
 * cache and any header-only output, and sets COMPLETE when asked or when the state was already
 * COMPLETE, otherwise STOPPED.
 */
package app.recorder;

import app.recorder2.StreamRecorder;

class StopTask implements Runnable {
    final FfmpegRecorder recorder;
    final boolean markComplete;

    StopTask(FfmpegRecorder recorder, boolean markComplete) {
        this.recorder = recorder;
        this.markComplete = markComplete;
    }

    @Override
    public void run() {
        if (recorder.started) {
            while (!recorder.bytesWritten && recorder.waitCount < 10) {
                try {
                    recorder.log("Waiting for bytes");
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    recorder.handleError(e, recorder.context);
                    recorder.log(e.getMessage());
                } finally {
                    // The count rises even after an interrupt, so the loop runs at most ten
                    // rounds.
                    recorder.waitCount++;
                }
            }
        }
        recorder.killProcess();
        recorder.cleanupFiles();
        if (markComplete || recorder.currentState == StreamRecorder.State.COMPLETE) {
            recorder.setState(recorder.getOutputPath(), StreamRecorder.State.COMPLETE);
        } else {
            recorder.setState(recorder.getOutputPath(), StreamRecorder.State.STOPPED);
        }
    }
}
