/*
 * On each timer run it logs a line and calls the recorder's parseM3u. An exception from that call
 * goes first to handleError and then to RecordingUtil.readAppFlags, both given the recorder's
 * context.
 */
package app.recorder;

import java.util.TimerTask;

/**
 * Runs the HLS playlist parser and reports any failure.
 */
class HlsParseTask extends TimerTask {

    final FallbackRecorder recorder;

    HlsParseTask(FallbackRecorder recorder) {
        this.recorder = recorder;
    }
    @Override
    public void run() {
        recorder.log("Running hls parser");
        try {
            recorder.parseM3u();
        }
        catch (Exception e)
        {
            recorder.handleError(e, recorder.context);
            RecordingUtil.readAppFlags(recorder.context, e);
        }
    }

}
