package app.recorder;

/**
 *  Resumes the download and clears the retrying state
 */
class StopRecordingTask implements Runnable {

    final FallbackRecorder recorder;

    StopRecordingTask(FallbackRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * retrying is cleared only if resumeDownload returns without throwing.
     */
    @Override
    public void run() { recorder.resumeDownload(); recorder.retrying = false; }

}
