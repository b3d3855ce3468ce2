/*
 * Overrides of b_2's methods that turn their inputs into actions on the FfmpegRecorder given to
 * the constructor; startFfmpeg creates a new instance for each launched command. Each override
 * reads and writes the recorder's package-private fields directly. Output text passed to b is
 * matched against known phrases: two of them abandon ffmpeg for FallbackRecorder, and the others
 * only choose which error code is logged before a retry. a(), a(String) and c(String) schedule a
 * retry when isRunning() is false. c also starts the writer thread and resets the watchdog, and
 * onStart sets the started flag that StopTask checks.
 */
package app.recorder;

import app.recorder2.StreamRecorder;

import java.io.File;

import k.a.a.b_2;

class FfmpegCallbackImpl extends b_2 {
    final FfmpegRecorder recorder;

    FfmpegCallbackImpl(FfmpegRecorder recorder) { this.recorder = recorder; }

    @Override
    public void b(String output) {
        // When isRunning() is false, the raw output is logged first, so the text is kept even if
        // the handling below throws.
        if (!recorder.isRunning()) {
            recorder.log("FFMpeg onFailure");
            recorder.log(output);
        }
        // skipRetry only suppresses the err16 log entry further down; retryDownload() still runs
        // either way.
        boolean skipRetry = false;
        try {
            if (output != null && !recorder.isRunning()) {
                // The crash report carries the station description and URL, so the failing stream
                // can be told apart from others.
                Exception ex = new Exception(output + " [Station:" + recorder.getDescription() + " URL: " + recorder.url + "]");
                RecordingUtil.reportCrash(ex);
                // These two phrases switch to FallbackRecorder. The partial output is deleted, or
                // for a custom location its document is closed, and supported=false makes
                // ensureSupported() build the downloader. Returning here skips retryDownload().
                if (output.contains("misdetection possible") || output.contains("https protocol not found")) {
                    recorder.forceStop();
                    if (!recorder.saveToCustomLocation) {
                        RecordingUtil.deleteRecursively(new File(recorder.getRecordingName()));
                    } else {
                        recorder.closeDocument();
                    }
                    recorder.setState(recorder.getOutputPath(), StreamRecorder.State.ERROR);
                    recorder.supported = false;
                    recorder.ensureSupported();
                    return;
                }
                if (output.contains("Connection timed out")) {
                    // A timeout logs err15 instead of err16, but only for default-location
                    // recordings that are still retryable.
                    if (!recorder.saveToCustomLocation && recorder.retryable) {
                        recorder.writeLog("err15");
                        skipRetry = true;
                    }
                } else if (output.contains("Invalid data found when processing input") || output.contains("HTTP error 404 Not Found")) {
                    if (!recorder.saveToCustomLocation && recorder.retryable) {
                        recorder.writeLog("err19");
                        skipRetry = true;
                    }
                }
            }
            if (!recorder.isRunning()) {
                if (!recorder.saveToCustomLocation && recorder.retryable) {
                    if (recorder.isNetworkAvailable() && !skipRetry) {
                        recorder.writeLog("err16");
                    }
                }
                recorder.log("On failure 1 retry");
                recorder.retryDownload();
            } else {
                // With isRunning() true, the output is taken as a sign of data, so a() later sets
                // COMPLETE or STOPPED instead of retrying.
                recorder.bytesWritten = true;
            }
        } catch (Exception e) {
            // Any exception in the handling above still ends in a retry, after
            // RecordingUtil.readAppFlags receives the exception.
            RecordingUtil.readAppFlags(recorder.context, e);
            recorder.log("On failure exception");
            recorder.retryDownload();
        }
    }

    @Override
    public void a() {
        recorder.log("FFMpeg onFinish");
        // Once the fallback downloader exists it drives the state, so this callback leaves it
        // alone.
        if (recorder.downloader != null) {
            return;
        }
        // completed picks COMPLETE over STOPPED. Clearing started means a later StopTask skips its
        // wait for bytes.
        if (recorder.isRunning() && recorder.bytesWritten) {
            if (recorder.completed) {
                recorder.setState(recorder.getOutputPath(), StreamRecorder.State.COMPLETE);
            } else {
                recorder.setState(recorder.getOutputPath(), StreamRecorder.State.STOPPED);
            }
            recorder.started = false;
        } else if (!recorder.isRunning()) {
            recorder.log("On finish 1 retry");
            recorder.retryDownload();
        }
    }

    @Override
    public void a(String output) {
        recorder.log("FFMpeg onSuccess");
        if (!recorder.isRunning()) {
            recorder.log("On success 1 retry");
            recorder.retryDownload();
        }
    }

    @Override
    public void c(String output) {
        recorder.log("FFMpeg onProgress");
        // Each progress event starts a writer if none is copying and zeroes progressElapsed, which
        // keeps ProgressWatchdog from retrying. lastProgressTime feeds the 60-second check in
        // FfmpegRecorder.onStart().
        recorder.startWriter();
        recorder.resetProgress();
        recorder.lastProgressTime = System.currentTimeMillis();
        // If isRunning() is true and bytes were written, progress triggers
        // onRecordingFinished(false) once more with markComplete false.
        if (recorder.isRunning() && recorder.bytesWritten) {
            recorder.unregisterNetworkReceiver();
            recorder.onRecordingFinished(false);
        }
    }

    @Override
    public void onStart() {
        recorder.log("FFMpeg onStart");
        recorder.started = true;
    }
}
