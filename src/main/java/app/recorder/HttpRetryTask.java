/*
 * Probes the stream URL before recording, reads the icy-br header into the recorder's bitrate, and
 * calls startRecording() when isRunning() is false. The first time an https URL is seen, the http
 * form is tried once. If that attempt gets status 400 or more, or throws, supported is cleared,
 * the URL goes back to https and the task reruns without the http attempt.
 */
package app.recorder;

import java.net.HttpURLConnection;
import java.net.URL;

class HttpRetryTask implements Runnable {
    final FfmpegRecorder recorder;

    HttpRetryTask(FfmpegRecorder recorder) { this.recorder = recorder; }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        boolean tryFallback = false;
        boolean fallbackFailed = false;
        if (recorder.url.contains("https://") && !recorder.httpFallbackUsed) {
            recorder.httpFallbackUsed = true;
            recorder.url = recorder.url.replace("https://", "http://");
            tryFallback = true;
        }
        try {
            conn = (HttpURLConnection) new URL(recorder.url).openConnection();
            conn.setConnectTimeout(recorder.timeoutMillis);
            conn.setReadTimeout(recorder.timeoutMillis);
            conn.addRequestProperty("User-Agent", recorder.userAgent);
            if (tryFallback && conn.getResponseCode() >= 400) {
                throw new Exception("HTTP version unavailable");
            }
            if (conn.getHeaderField("icy-br") != null) {
                recorder.bitrate = conn.getHeaderField("icy-br").trim();
            }
            if (conn.getHeaderField("icy-br") != null && recorder.url.contains("/;")) {
                try {
                    String host = recorder.url.split("/")[0] + "//" + recorder.url.split("/")[2];
                    recorder.url = host + "/;";
                } catch (Exception e) {/* ignore */}
            }
        } catch (Exception e) {
            RecordingUtil.readAppFlags(recorder.context, e);
            recorder.log(e.getMessage());
            if (tryFallback) {
                fallbackFailed = true;
                recorder.supported = false;
            }
        } finally {
            if (conn != null) conn.disconnect();
            // the plain-HTTP attempt failed: go back to https and check again
            if (fallbackFailed) {
                recorder.url = recorder.url.replace("http://", "https://");
                recorder.startHttpRetry();
            } else if (!recorder.isRunning()) {
                recorder.startRecording();
            }
        }
    }
}
