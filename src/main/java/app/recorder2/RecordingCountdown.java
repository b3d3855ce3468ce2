/*
 * Counts down a recording's duration and acts on the given StreamRecorder, reading and writing its
 * package-private state, timer and progressMillis fields.
 */
package app.recorder2;

import android.os.CountDownTimer;

    // recording duration countdown timer

    class RecordingCountdown extends CountDownTimer
    {
        final StreamRecorder recorder;
        long timeoutMillis;

        RecordingCountdown(StreamRecorder recorder, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.recorder = recorder;
            timeoutMillis = recorder.durationMinutes * 60 * 1000;
        }

        @Override
        public void onFinish() {
            // State is set directly, not through setState, so listeners and RecorderRegistry hear
            // nothing from this line; clearing timer lets startTimer create another.
            recorder.state = StreamRecorder.State.COMPLETE;
            recorder.onRecordingFinished(true);
            recorder.timer = null;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Completed or stopped recorders cancel the countdown; only DOWNLOADING adds 500 ms,
            // and other states tick without counting.
            if(recorder.state == StreamRecorder.State.COMPLETE || recorder.state == StreamRecorder.State.STOPPED) {
                recorder.timer.cancel();
            } else if(recorder.state == StreamRecorder.State.DOWNLOADING) {
                recorder.progressMillis += 500;
                recorder.notifyProgress(recorder.progressMillis);
            }
        }
    }
