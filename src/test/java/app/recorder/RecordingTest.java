/*
 * Drives recording through the download call and through FfmpegRecorder and FallbackRecorder
 * directly, against streams, playlists, redirects and failing servers served locally by TestMedia.
 * Recorded audio is checked by size, by its leading bytes, by exact comparison with the served
 * segments, or by running ffprobe, which must be installed on the machine. The fallback helper
 * creates a recorder, waits for DOWNLOADING, records for the given time, stops it and returns the
 * audio without the signature header, so each stream kind goes through the same path.
 */
package app.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radio.cue.radiorecord.TestMedia.args;

import android.os.Looper;

import app.listener.RecorderListener;
import app.recorder2.StreamRecorder;

import k.a.a.h_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radio.cue.radiorecord.AppRunner;
import radio.cue.radiorecord.TestMedia;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Distinct bytes, so the saved station image can be compared exactly with what was served.
     */
    static final byte[] IMAGE = "image bytes".getBytes();

    static Object download(AppRunner app, String url, String image) {
        // Each download uses the same station name, and the path argument "/unused/".
        return app.audio("download", args("url", url, "path", "/unused/", "stationName", "Jazz FM", "stationImageUrl", image));
    }

    /** The audio of a file, without the signature header when it has one. */
    static byte[] audio(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        // Strips FileSignature.HEADER_SIZE bytes only when the file has a signature; other files
        // are returned whole.
        return FileSignature.hasSignature(file.getPath())
                ? Arrays.copyOfRange(data, FileSignature.HEADER_SIZE, data.length) : data;
    }

    static double ffprobeSeconds(byte[] mp3) throws Exception {
        File file = File.createTempFile("probe", ".mp3");
        Files.write(file.toPath(), mp3);
        // "-v error" keeps notices off the output and the format options print only the bare
        // duration in seconds; an empty or non-numeric output makes parseDouble throw.
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", file.getPath()).start();
        // readAllBytes returns once ffprobe closes its output.
        return Double.parseDouble(new String(ffprobe.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void downloadRecordsWithFfmpegUntilStopped() throws Exception {
        String stream = TestMedia.live("/radio", TestMedia.tone(10));
        String image = TestMedia.serve("/station.png", 200, "image/png", IMAGE);
        AppRunner app = AppRunner.launch(null, false);
        assertEquals(".cra", app.audio("getRecordingExtension", null));
        download(app, stream, image);
        // getDownloadState answers 2 right after the call, 1 once recording, and 0 after
        // stopDownload.
        assertEquals(2, app.audio("getDownloadState", null));
        assertNotNull(app.waitFor("audio.onDownloading", 5000));
        // The onFileRecording argument is a list whose first element is the output path.
        String path = ((List<?>) app.waitFor("audio.onFileRecording", 1000)).get(0).toString();
        assertEquals(Arrays.asList(path), app.audio("getFilesInRecording", null));
        long first = (Long) app.waitFor("audio.onDownloadDuration", 1000);
        // Two successive duration reports must increase.
        assertTrue((Long) app.waitFor("audio.onDownloadDuration", 1000) > first);
        app.pass(4000);
        assertEquals(1, app.audio("getDownloadState", null));
        app.audio("stopDownload", null);
        assertEquals(0, app.audio("getDownloadState", null));
        // The completion event carries the same path that recording started with.
        assertEquals(path, app.waitFor("audio.onFileCompleted", 10000));
        assertTrue(app.events.stream().anyMatch(e -> e[1].equals("audio.onDownloadStop")));

        File recording = new File(path);
        assertTrue(path.endsWith("/Jazz FM.cra") && FileSignature.hasSignature(path));
        assertTrue(ffprobeSeconds(audio(recording)) > 2);
        // The station image is saved next to the recording as "<station name>.image".
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(recording.getParent(), "Jazz FM.image").toPath()));
    }

    @Test
    public void withSaveAsMp3TheRecordingIsPlainMp3() throws Exception {
        String stream = TestMedia.live("/radio2", TestMedia.tone(10));
        AppRunner app = AppRunner.launch(null, false);
        // Set before the extension check and the download, so both see it.
        new Preferences(AppRunner.app()).putBooleanNow("saveAsMP3", true);
        assertEquals(".mp3", app.audio("getRecordingExtension", null));
        download(app, stream, "");
        String path = ((List<?>) app.waitFor("audio.onFileRecording", 5000)).get(0).toString();
        app.pass(3000);
        app.audio("stopDownload", null);
        assertEquals(path, app.waitFor("audio.onFileCompleted", 10000));
        // With saveAsMP3 on, the file ends in .mp3 and has no signature header.
        assertTrue(path.endsWith("/Jazz FM.mp3") && !FileSignature.hasSignature(path));
        assertTrue(ffprobeSeconds(Files.readAllBytes(new File(path).toPath())) > 1);
    }

    @Test
    public void stoppingPlaybackFinishesTheRecording() throws Exception {
        String stream = TestMedia.live("/radio3", TestMedia.tone(10));
        AppRunner app = AppRunner.launch(null, false);
        download(app, stream, "");
        String path = ((List<?>) app.waitFor("audio.onFileRecording", 5000)).get(0).toString();
        app.pass(2000);
        // Stopping playback also ends the recording: onDownloadProcess comes first, then
        // onFileCompleted, and the download state returns to 0.
        app.audio("stop", null);
        assertNotNull(app.waitFor("audio.onDownloadProcess", 1000));
        assertEquals(path, app.waitFor("audio.onFileCompleted", 10000));
        assertEquals(0, app.audio("getDownloadState", null));
    }

    @Test
    public void aDownloadThatCompletesSendsItsStopAndIsDropped() throws Exception {
        String stream = TestMedia.live("/radio5", TestMedia.tone(10));
        AppRunner app = AppRunner.launch(null, false);
        download(app, stream, "");
        assertNotNull(app.waitFor("audio.onDownloading", 5000));
        // The first entry of the recorders map is the only recorder running here.
        StreamRecorder recorder = PlayerRegistry.getRecorders().firstEntry().getValue();
        // Setting COMPLETE directly must be enough to send onDownloadStop and reset the download
        // state.
        recorder.setState(recorder.getOutputPath(), StreamRecorder.State.COMPLETE);
        assertNotNull(app.waitFor("audio.onDownloadStop", 1000));
        assertEquals(0, app.audio("getDownloadState", null));
        // Finishing the dropped recorder afterwards, followed by a pass, lets its threads wind
        // down.
        recorder.onRecordingFinished(false);
        app.pass(1000);
    }

    static void waitForState(AppRunner app, StreamRecorder recorder, StreamRecorder.State state) {
        // Polls in 100 ms passes for up to 10 s and returns quietly if the state never comes; the
        // caller's later assertions catch that case.
        for (int waited = 0; recorder.getState() != state && waited < 10000; waited += 100)
            app.pass(100);
    }

    /** Records url with a FallbackRecorder for a few seconds; gives the audio that it wrote. */
    static byte[] fallback(AppRunner app, String url, long ms, List<StreamRecorder.State> states) throws Exception {
        // The output folder argument is "/unused/"; getOutputPath later gives the real file.
        FallbackRecorder recorder = new FallbackRecorder(AppRunner.app(), url, "/unused/", "Fallback", 0, "");
        recorder.addListener(new RecorderListener() {
            public void onProgress(StreamRecorder r, long progress) {
            }

            // States are collected into a list the caller supplies, so one list can span several
            // recordings.
            public void onStateChanged(StreamRecorder r, StreamRecorder.State state) {
                states.add(state);
            }
        });
        // startTimer begins the recording; DOWNLOADING marks the moment audio starts to arrive.
        recorder.startTimer();
        waitForState(app, recorder, StreamRecorder.State.DOWNLOADING);
        app.pass(ms);
        // Asks the recorder to stop, then waits for STOPPED.
        recorder.onRecordingFinished(false);
        waitForState(app, recorder, StreamRecorder.State.STOPPED);
        // The read that the stop cuts short ends no differently.
        app.pass(500);
        // The URL is the message, so a failure names the stream kind that broke.
        assertEquals(url, StreamRecorder.State.STOPPED, recorder.getState());
        return audio(new File(recorder.getOutputPath()));
    }

    @Test
    public void fallbackRecorderFollowsEachStreamKind() throws Exception {
        File tone = TestMedia.tone(10);
        String live = TestMedia.live("/fallback", tone);
        byte[] segment = Files.readAllBytes(TestMedia.tone(2).toPath());
        TestMedia.serve("/hls/a.mp3", 200, "audio/mpeg", segment);
        TestMedia.serve("/hls/b.mp3", 200, "audio/mpeg", segment);
        // The media playlist lists two 2-second segments by relative name.
        TestMedia.serve("/hls/media.m3u8", 200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\na.mp3\n#EXTINF:2.0,\nb.mp3\n".getBytes());
        // The master playlist refers to the media playlist by a relative path.
        String master = TestMedia.serve("/hls/master.m3u8", 200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=128000\nmedia.m3u8\n".getBytes());
        String pls = TestMedia.serve("/radio.pls", 200, "audio/x-scpls", ("[playlist]\nFile1=" + live + "\n").getBytes());
        String json = TestMedia.serve("/radio.json", 200, "application/json", ("{\"url\": \"" + live + "\"}").getBytes());
        String m3u = TestMedia.serve("/radio.m3u", 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Night\n" + live + "\n").getBytes());
        // Answers with a 302 and no body, pointing at the live stream.
        String moved = TestMedia.handle("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", live);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        AppRunner app = AppRunner.launch(null, false);
        List<StreamRecorder.State> states = new CopyOnWriteArrayList<>();
        // Direct, PLS, JSON, M3U and redirected URLs must each lead to the live stream.
        for (String url : new String[]{live, pls, json, m3u, moved}) {
            byte[] audio = fallback(app, url, 3000, states);
            // Over 16000 bytes that begin with "ID3".
            assertTrue(url, audio.length > 16000 && audio[0] == 'I' && audio[1] == 'D' && audio[2] == '3');
        }
        // A 3-second recording of the HLS stream must equal the two segments joined, each exactly
        // once.
        byte[] hls = fallback(app, master, 3000, states);
        byte[] both = new byte[segment.length * 2];
        System.arraycopy(segment, 0, both, 0, segment.length);
        System.arraycopy(segment, 0, both, segment.length, segment.length);
        assertArrayEquals(both, hls);
        // base is the master URL up to and including its last '/', so the playlist below names the
        // same segments by absolute URL.
        String base = master.substring(0, master.lastIndexOf('/') + 1);
        String absolute = TestMedia.serve("/hls/absolute.m3u8", 200, "application/vnd.apple.mpegurl",
                ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n" + base + "a.mp3\n#EXTINF:2.0,\n" + base + "b.mp3\n").getBytes());
        assertArrayEquals(both, fallback(app, absolute, 3000, states));
    }

    @Test
    public void aLinkThatNamesTheStreamHandsOnToOnePassOnly() throws Exception {
        String live = TestMedia.live("/named", TestMedia.tone(10));
        String json = TestMedia.serve("/named.json", 200, "application/json", ("{\"url\": \"" + live + "\"}").getBytes());
        AppRunner app = AppRunner.launch(null, false);
        FallbackRecorder recorder = new FallbackRecorder(AppRunner.app(), json, "/unused/", "Fallback", 0, "");
        recorder.startTimer();
        waitForState(app, recorder, StreamRecorder.State.DOWNLOADING);
        // Past the delay of a retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        app.pass(1000);
        recorder.onRecordingFinished(false);
        waitForState(app, recorder, StreamRecorder.State.STOPPED);
        // One probe of each link, and one download of the stream.
        assertEquals(1, TestMedia.hits.get("/named.json").get());
        assertEquals(2, TestMedia.hits.get("/named").get());
    }

    @Test
    public void aMissingPlaylistIsRetriedLater() throws Exception {
        TestMedia.serve("/gone/media.m3u8", 404, "text/plain", new byte[0]);
        String master = TestMedia.serve("/gone/master.m3u8", 200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=128000\nmedia.m3u8\n".getBytes());
        AppRunner app = AppRunner.launch(null, false);
        FallbackRecorder recorder = new FallbackRecorder(AppRunner.app(), master, "/unused/", "Fallback", 0, "");
        recorder.startTimer();
        // Waits only for CONNECTING, because the media playlist answers 404.
        waitForState(app, recorder, StreamRecorder.State.CONNECTING);
        app.pass(1000);
        recorder.onRecordingFinished(false);
        waitForState(app, recorder, StreamRecorder.State.STOPPED);
        // One request to the media playlist within that second shows the retry is not immediate.
        assertEquals(1, TestMedia.hits.get("/gone/media.m3u8").get());
    }

    @Test
    public void fallbackRecorderRetriesWhenTheServerDropsTheConnection() throws Exception {
        byte[] tone = Files.readAllBytes(TestMedia.tone(4).toPath());
        // Each connection gets 20000 bytes and then fails in the handler.
        String drop = TestMedia.handle("/drop", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(tone, 0, 20000);
            exchange.getResponseBody().flush();
            throw new IllegalStateException("connection dropped");
        });
        AppRunner app = AppRunner.launch(null, false);
        List<StreamRecorder.State> states = new CopyOnWriteArrayList<>();
        byte[] audio = fallback(app, drop, 7000, states);
        // At least four connections in about 7 s show repeated reconnects.
        assertTrue(TestMedia.hits.get("/drop").get() >= 4);
        // At least 40000 bytes means audio from at least two connections was kept.
        assertTrue(audio.length >= 40000);
        // A CONNECTING state comes before the last DOWNLOADING, so recording resumed after a
        // reconnect.
        assertTrue(states.indexOf(StreamRecorder.State.CONNECTING) < states.lastIndexOf(StreamRecorder.State.DOWNLOADING));
    }

    @Test
    public void anFfmpegFailureThatTheCodeNamesHandsTheRecordingToFallbackRecorder() throws Exception {
        String stream = TestMedia.live("/radio4", TestMedia.tone(10));
        // Debian's ffmpeg reads a PLS body as MP3 with a low score: "misdetection possible".
        String pls = TestMedia.serve("/radio4.pls", 200, "audio/x-scpls", ("[playlist]\nFile1=" + stream + "\n").getBytes());
        AppRunner app = AppRunner.launch(null, false);
        download(app, pls, "");
        // onFileError comes first; after it, a recording is reported and completes.
        assertNotNull(app.waitFor("audio.onFileError", 10000));
        String path = ((List<?>) app.waitFor("audio.onFileRecording", 5000)).get(0).toString();
        app.pass(3000);
        app.audio("stopDownload", null);
        assertEquals(path, app.waitFor("audio.onFileCompleted", 10000));
        app.pass(1000);
        // No file is left connecting, and exactly one completion was sent.
        assertEquals(Arrays.asList(), app.audio("getFilesInConnecting", null));
        assertEquals(1, app.events.stream().filter(e -> e[1].equals("audio.onFileCompleted")).count());
        assertTrue(audio(new File(path)).length > 16000);
    }

    @Test
    public void metadataDurationReadsFilesAndGivesZeroForOthers() throws Exception {
        File mp3 = TestMedia.tone(20);
        File cra = TestMedia.signed(mp3);
        File text = File.createTempFile("notes", ".txt");
        Files.write(text.toPath(), "no audio".getBytes());
        AppRunner app = AppRunner.launch(null, false);
        assertEquals(true, app.call("bz.rxla.flutter/audio", "metadataDuration", mp3.getPath())[1]);
        // Milliseconds as an Integer, within 100 of 20000.
        int plain = (Integer) app.waitFor("audio.onFileDuration", 5000);
        assertEquals(20000, plain, 100);
        app.audio("metadataDuration", cra.getPath());
        assertEquals(Math.round(ffprobeSeconds(Files.readAllBytes(cra.toPath())) * 1000) - 12000,
                (int) app.waitFor("audio.onFileDuration", 5000));
        app.audio("metadataDuration", text.getPath());
        // A file that is not audio gives 0.
        assertEquals(0, app.waitFor("audio.onFileDuration", 5000));

        // A machine where ffmpeg can't run.
        Field available = h_2.class.getDeclaredField("available");
        available.setAccessible(true);
        // Sets the private field available of the object that h_2.a returns to false.
        available.set(h_2.a(AppRunner.app()), false);
        try {
            app.audio("metadataDuration", text.getPath());
            assertEquals(0, app.waitFor("audio.onFileDuration", 5000));
        } finally {
            // Restored to null in finally, so it is reset even when the assertion fails.
            available.set(h_2.a(AppRunner.app()), null);
        }
    }

    @Test
    public void ffmpegDurationOutputIsParsed() throws Exception {
        File signed = File.createTempFile("signed", ".cra");
        Files.write(signed.toPath(), FileSignature.getSignature());
        int[] got = new int[1];
        // Worked cases: 00:03:25.40 gives 205000, so the .40 is not counted; 01:00:20.00 for a
        // signed path gives 3608000, which is 12000 less than the 3620000 of 3620 s; a line
        // without a duration gives 0.
        for (Object[] c : new Object[][]{{"  Duration: 00:03:25.40, start: 0.0", "/none", 205000},
                {"  Duration: 01:00:20.00, start: 0.0", signed.getPath(), 3608000},
                {"Invalid data found when processing input", "/none", 0}}) {
            // Each case feeds its line to b and then calls a; the consumer stores the reported
            // value in got[0].
            DurationLogCallback callback = new DurationLogCallback(null, new String[]{""}, value -> got[0] = value, new int[1], (String) c[1]);
            callback.b((String) c[0]);
            callback.a();
            assertEquals(c[2], got[0]);
        }
    }

    @Test
    public void handleErrorWritesCodesAndHeaderOnlyFilesAreEmptied() throws Exception {
        AppRunner.launch(null, false);
        File dir = Files.createTempDirectory("rec").toFile();
        // Port 1 on localhost; the URL is only needed to build the recorder.
        FfmpegRecorder recorder = new FfmpegRecorder(AppRunner.app(), "http://127.0.0.1:1/x", dir.getPath(), "Station", 0, "");
        // Naming the recording after dir makes err.log appear inside dir.
        recorder.setRecordingName(dir.getPath());
        recorder.handleError(new MalformedURLException("bad"), AppRunner.app());
        assertEquals("32", recorder.getErrorCode());
        // A SocketException gives the same code as a malformed URL.
        recorder.handleError(new SocketException("reset"), AppRunner.app());
        assertEquals("32", recorder.getErrorCode());
        recorder.handleError(new SocketTimeoutException("timed out"), AppRunner.app());
        assertEquals("15", recorder.getErrorCode());
        recorder.handleError(new IOException("broken"), AppRunner.app());
        assertEquals("45", recorder.getErrorCode());
        // One line ending ":err" plus the code is appended for each error, in the order they
        // happened.
        assertTrue(Files.readString(new File(dir, "err.log").toPath()).matches("(?s).*:err32\\n.*:err15\\n.*:err45\\n"));
        FfmpegRecorder later = new FfmpegRecorder(AppRunner.app(), "http://127.0.0.1:1/x", dir.getPath(), "Station", 0, "");
        later.setRecordingName(dir.getPath());
        later.handleError(new SocketTimeoutException("timed out"), AppRunner.app());
        // A second recorder appends to the same err.log, so the earlier err45 line is still there,
        // followed by err15.
        assertTrue(Files.readString(new File(dir, "err.log").toPath()).matches("(?s).*:err45\\n.*:err15\\n"));

        File headerOnly = new File(dir, "Station.cra");
        Files.write(headerOnly.toPath(), FileSignature.getSignature());
        recorder.setOutputFile(headerOnly.getPath());
        // A file that holds only the signature header is truncated to zero length.
        recorder.cleanupFiles();
        assertEquals(0, headerOnly.length());
    }
}
