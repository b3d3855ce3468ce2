/*
 * Follows HTTP redirects by hand, one new thread per hop. Each 3xx response replaces the recorder
 * URL with its location header and reruns the check, but the fifth redirect ends the recording
 * instead. Any other status marks a response as received and starts HttpRetryTask. An IOException
 * reruns the check while isRunning() is false.
 */
package app.recorder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class RedirectTask implements Runnable {
    final FfmpegRecorder recorder;
    RedirectTask(FfmpegRecorder recorder) { this.recorder = recorder; }
    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(recorder.url).openConnection();
            conn.setConnectTimeout(recorder.timeoutMillis);
            conn.setReadTimeout(recorder.timeoutMillis);
            int code = conn.getResponseCode();
            if (code >= 301 && code <= 399) {
                String loc = conn.getHeaderField("location");
                recorder.redirectCount++;
                if (recorder.redirectCount >= 5) {
                    recorder.onRecordingFinished(false);
                } else if (loc != null && !loc.isEmpty()) {
                    recorder.url = loc;
                    recorder.startRedirectCheck();
                }
            } else {
                recorder.responseReceived = true;
                if (!recorder.isRunning()) {
                    recorder.startHttpRetry();
                }
            }
            conn.disconnect();
        } catch (IOException e) {
            if (!recorder.isRunning()) {
                recorder.startRedirectCheck();
            }
        }
    }
}
