/*
 * Calls resumeDownload and, while isRunning is false afterwards, reposts itself on the recorder's
 * handler 10000 ms later, repeating until a check finds the recorder running.
 */
package app.recorder;

class RetryTask2 implements Runnable {

    final FallbackRecorder recorder;

    RetryTask2(FallbackRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        recorder.resumeDownload();
        if (!recorder.isRunning()) {
            recorder.handler.postDelayed(this, 10000);
        }
    }
}
