/*
 * Records an internet audio stream into a file, first resolving the address through redirects,
 * JSON bodies that name a stream link, M3U/HLS playlists or PLS playlists, then copying bytes into
 * the output stream. startTimer opens the output, registers the connectivity receiver and calls
 * resumeDownload, which starts a background pass in startDownload. A pass that finds a new url
 * hands on to a fresh pass. A failed pass goes to retryDownload, which pauses and posts
 * StopRecordingTask. onRecordingFinished calls setRunning(true), which every other method reads
 * through isRunning() as "stop requested", then closes the streams and sets the final state.
 */
package app.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.recorder2.StreamRecorder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FallbackRecorder extends StreamRecorder{
    private TimerTask hlsTask;
    /**
     * Keeps hlsTask from being scheduled twice on hlsTimer; Timer.scheduleAtFixedRate throws
     * IllegalStateException for a task that is already scheduled.
     */
    private boolean hlsTaskScheduled;
    Context context;
    private InputStream inputStream;
    private OutputStream outputStream;
    private BufferedInputStream bufferedInput;
    private String url;
    /**
     * Set by the first chunk that downloadFile reads; the stop thread in onRecordingFinished waits
     * for it, up to its tick limit, before closing the streams.
     */
    private boolean dataReceived;
    private final String logTag = "RecorderFallback";
    private URLConnection urlConnection;
    private HttpURLConnection httpConnection;
    private String line = "";
    /**
     * Holds the text of a response shorter than 3000 bytes; startDownload checks it for a JSON
     * link, "#EXT" or "File1=" when it picks a parser.
     */
    private StringBuilder body = new StringBuilder();
    /**
     * True while resumeRunnable is posted on handler, so pauseDownload posts it only once and
     * resumeDownload knows there is a post to remove.
     */
    private boolean resumeQueued;
    /**
     * Handler's no-argument constructor binds to the looper of the constructing thread, so the
     * recorder must be built on a thread that has one.
     */
    final Handler handler = new Handler();
    private Runnable resumeRunnable = new RetryTask2(this);
    private Timer hlsTimer;
    /**
     * Null means the next startDownload pass must open a connection and read the headers;
     * pauseDownload and the hand-on paths reset it to force that.
     */
    private String contentType;
    private InputStream contentStream;
    private int contentLength;
    private int responseCode;
    boolean saveToCustomLocation = false;
    private boolean saveToSd = false;
    private int prevRetries;
    private int retryTotal = 0;
    /**
     * Set by the first retryDownload and not cleared in this class, so later calls only log
     * "Already retrying".
     */
    boolean retrying;
    private boolean enabled = true;
    private boolean stopping = false;
    /**
     * Starts true so that the first resumeDownload, which startTimer calls, gets past its "already
     * resumed" guard.
     */
    private boolean paused = true;
    private boolean resuming = false;
    private boolean failed = false;
    private int duration = 0;
    private StreamRecorder.State currentState = State.STOPPED;
    /**
     * Segment links queued by parseM3u and not yet downloaded; a link is queued only if it is in
     * neither list.
     */
    private List<String> pendingUrls = new ArrayList<>();
    /**
     * Downloaded segment links, trimmed to the last 40. Duplicate checks therefore reach back only
     * 40 segments.
     */
    private List<String> playedUrls = new ArrayList<>();
    private boolean downloading = false;
    private int errorCount = 0;
    private boolean receiverEnabled = true;
    private int tickCount = 0;
    /**
     * Written each time downloadFile returns. onStart compares it with the clock; its starting
     * value of 0 makes the first onStart call retry.
     */
    private long lastDataTime = 0;
    private String userAgent = "";
    private boolean receiverRegistered = false;
    private int attempts = 0;
    /**
     * Cleared once a pass ends without an exception; the finally block in startDownload retries
     * only while it is still set.
     */
    private boolean retryable = true;
    private boolean hlsRunning = false;
    private String imagePath;

    /**
     * Same as the six-argument constructor, except that enableReceiver false makes
     * registerReceiver and unregisterReceiver return at once.
     */
    public FallbackRecorder(Context context, String url, String storagePath, String outputFilename, int duration, String imagePath, boolean enableReceiver){
        this(context, url, storagePath, outputFilename, duration, imagePath);
        receiverEnabled = enableReceiver;
    }

    public FallbackRecorder(Context context, String url, String storagePath, String outputFilename, int duration, String imagePath){
            this.context = context;
            this.url = url;
            // Slashes would create folders in the file name, so "Rock/Live" becomes "Rock-Live".
            this.setDescription(outputFilename.replaceAll("/", "-"));
            this.duration = duration;
            this.imagePath = imagePath;
            saveToCustomLocation = new Preferences(context).getBoolean("saveToCustomLocation");
            userAgent = new WebView(context).getSettings().getUserAgentString();
            try {
                saveToCustomLocation = new Preferences(context).getBoolean("saveToCustomLocation");
                saveToSd = new Preferences(context).getBoolean("saveToSD");
                // With no persisted content-URI grant, the custom location cannot be written, so
                // both the field and the stored preference are switched off.
                if(context.getContentResolver().getPersistedUriPermissions().size() == 0){
                    saveToCustomLocation = false;
                    new Preferences(context).putBoolean("saveToCustomLocation", false);
                }
                this.setRecordingName(RecordingUtil.getStoragePath(context, saveToCustomLocation, saveToSd));
            }
            catch(Exception ex){
                // If the storage path cannot be resolved, the storagePath argument is used
                // instead.
                handleError(ex, context);
                this.setRecordingName(storagePath);
            }

            setLoggingDisabled(saveToCustomLocation);

            if (!saveToCustomLocation) {
                this.setRecordingName(RecordingUtil.normalizeFolder(getRecordingName()));
            } else {
                // Append separator if necessary
                if (getRecordingName().charAt(getRecordingName().length() - 1) != File.separator.charAt(0)) {
                    this.setRecordingName(getRecordingName() + File.separator);
                }
            }

            this.setDuration(duration);

            this.log("RECORDING PATH " + getRecordingName());
    }

    /**
     * Copies the whole response from link into outputStream in 128 KiB chunks. It returns when
     * read reports end of stream and throws on a read timeout or when another thread closes the
     * stream. With no outputStream the bytes are read and dropped. If it throws, downloading stays
     * true; parseM3u's catch blocks clear it.
     */
    private void downloadFile(String link) throws IOException {
        this.downloading = true;
        // Downloading the file
        urlConnection = (new URL(link)).openConnection();
        // A connect or a single read that blocks past 15 s throws SocketTimeoutException, which
        // ends this download with an exception.
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(15000);
        urlConnection.setRequestProperty("Accept", "*/*");

        inputStream = urlConnection.getInputStream();
        bufferedInput = new BufferedInputStream(inputStream);

        if(currentState != State.DOWNLOADING){
            this.setState(outputFile, State.DOWNLOADING);
        }

        int readByte = 0;
        byte[] buffer = new byte[1024*128];
        while ((readByte = bufferedInput.read(buffer, 0, buffer.length)) > 0) {
            if(outputStream != null){
                outputStream.write(buffer, 0, readByte);
            }
            buffer = new byte[1024*128];

            // A single chunk is enough to end the wait loop in onRecordingFinished.
            if(!dataReceived) dataReceived = true;
        }

        lastDataTime = System.currentTimeMillis();

        this.log("Bytes written from " + link);
        this.downloading = false;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which is reported as
     * unavailable.
     */
    final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads the playlist at url. It returns true when url has been replaced by a stream link, so
     * startDownload should begin a new pass. It returns false after handling a media playlist in
     * place or finding nothing. A master playlist switches url to the first variant and recurses.
     * In a media playlist each "#EXTINF" line queues the link that follows it, and one queued
     * segment is downloaded per call.
     */
    final boolean parseM3u() throws IOException {
        // Holds the duration from the last #EXTINF line, in whole seconds, and becomes the HLS
        // timer period. It stays 0 if there is no such line.
        int retryDelay = 0;

        try {
            boolean hlsFirstCheck = false;
            URLConnection urlConnection = (new URL(this.url)).openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            urlConnection.addRequestProperty("User-Agent", userAgent);
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            List<String> contents = new ArrayList<>();

            while ((line = reader.readLine()) != null)
                contents.add(line);

            reader.close();

            String nextLink = "";

            boolean hlsFinalCheck = false;

            for (int i = 0; i < contents.size(); i++) {
                if (contents.get(i) != null) {
                    if (!contents.get(i).matches("#EXTM3U|#EXT-X-VERSION*")) {

                        // TARGETDURATION appears only in media playlists. From here on, link lines
                        // are handled as segments rather than taken as the stream.
                        if (contents.get(i).contains("#EXT-X-TARGETDURATION")) {
                            hlsFirstCheck = true;
                        } else if(contents.get(i).contains("#EXT-X-STREAM-INF")){
                            // STREAM-INF marks a master playlist; the next non-blank line names a
                            // variant.
                            hlsFinalCheck = true;
                        }
                        else if (!hlsFirstCheck && (contents.get(i).contains("http://") || contents.get(i).contains("https://"))) {
                            // An absolute link in a list that is not a media playlist is taken as
                            // the stream itself.
                            this.url = contents.get(i);
                            return true;
                        }

                        else if (hlsFinalCheck && contents.get(i).trim().isEmpty() == false) {
                            // master playlist: request the variant link again

                            String newLink = contents.get(i);

                            if(newLink.contains("http") == false) {
                                newLink = url.substring(0, url.lastIndexOf("/")) + "/" + newLink;
                            }

                            this.url = newLink;

                            // The variant is fetched and parsed with the same rules, so its
                            // segments are queued on this call.
                            return parseM3u();
                        } else if (hlsFirstCheck) {
                            if (contents.get(i).contains("#EXTINF")) {
                                if(i + 1 <= contents.size()) {
                                    // "#EXTINF:" is 8 characters, so "#EXTINF:9.97,title" yields
                                    // "9.97", which rounds to 10.
                                    retryDelay = (int)Math.round(Double.parseDouble(contents.get(i).substring(8, contents.get(i).indexOf(","))));

                                    nextLink = contents.get(i + 1);

                                    if (nextLink == null || !nextLink.contains("http")) {
                                        // Resolves a relative segment name such as "seg7.ts"
                                        // against the playlist folder, as for variant links.
                                        nextLink = url.substring(0, url.lastIndexOf("/")) + "/" + nextLink;
                                    }

                                    if (pendingUrls != null && !pendingUrls.contains(nextLink) && playedUrls != null
                                            && !playedUrls.contains(nextLink)) {
                                        pendingUrls.add(nextLink);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when a STREAM-INF line had no non-blank line after it.
            if(hlsFinalCheck){
                url = nextLink;
                return true;
            }



            if (hlsFirstCheck) {
                // One segment per call. The timer calls again after retryDelay seconds, which lets
                // the queue drain at about playback rate.
                if (!downloading && pendingUrls.size() > 0) {
                    String dlink = pendingUrls.remove(0);

                    this.playedUrls.add(dlink);

                    if (playedUrls.size() > 40) {
                        // Example: with 41 entries, subList(1, 41) keeps the newest 40.
                        playedUrls = new ArrayList<>(playedUrls.subList(playedUrls.size() - 40, playedUrls.size()));
                    }

                    downloadFile(dlink);

                    downloading = false;
                }

                // schedule timer task
                if (!isRunning()) {

                    // The task and timer are created once and reused. A stop cancels both and sets
                    // them to null, so a later parse builds them again.
                    if (hlsTask == null) {
                        log("Schedule hls timer task");
                        hlsTask = new HlsParseTask(this);
                    }

                    if(hlsTimer == null) hlsTimer = new Timer();

                    if(!hlsTaskScheduled) {
                        // The first run and the period are both retryDelay seconds; for
                        // "#EXTINF:10," the task runs every 10000 ms.
                        hlsTimer.scheduleAtFixedRate(hlsTask, retryDelay*1000, retryDelay*1000);
                        hlsTaskScheduled = true;
                    }

                    hlsRunning = true;
                }

            }

        }
        catch(FileNotFoundException ex){
            // A missing playlist always propagates, even while the HLS timer is running.
            downloading = false;
            throw ex;
        }
        catch(Exception e) {
            downloading = false;
            // Log error
            if(hlsRunning) {
                // Once the timer is running, other errors are only reported, so one failed refresh
                // does not end the recording. Before that they propagate to startDownload, which
                // retries.
                handleError(e, context);
                RecordingUtil.readAppFlags(context, e);
            }
            else{
                throw e;
            }
        }

        return false;
    }

    /**
     * Takes the link from each "File1=" line, matched in any case, and downloads it. The call
     * blocks until that stream ends, and any IOException goes to the caller.
     */
    private void parsePls() throws IOException {
        httpConnection = (HttpURLConnection) (new URL(this.url)).openConnection();
        httpConnection.setConnectTimeout(15000);
        httpConnection.setReadTimeout(15000);
        httpConnection.addRequestProperty("User-Agent", userAgent);
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
        List<String> contents = new ArrayList<>();

        String plsLine;
        while ((plsLine = reader.readLine()) != null)
            contents.add(plsLine);

        reader.close();

        for (int i = 0; i < contents.size(); i++) {
            if (contents.get(i) != null) {
                if (contents.get(i).toLowerCase().contains("file1=")) {
                    this.url = contents.get(i).replaceFirst("(?i)file1=", "").trim();
                    this.downloadFile(this.url);
                }
            }
        }
    }

    private void registerReceiver(){
        if(!receiverEnabled) return;

        log("Registering receivers");

        // Registering the same receiver twice would give it duplicate callbacks, so the flag
        // limits this to one registration until unregisterReceiver clears it.
        if(!receiverRegistered) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                context.registerReceiver(this.connectivityReceiver, filter);
                receiverRegistered = true;
            } catch (Exception ex) {
                handleError(ex, context);
            }
        }
    }

    /**
     * Connectivity broadcasts go to ErrorReceiver, which is given this recorder.
     */
    private BroadcastReceiver connectivityReceiver = new ErrorReceiver(this);

    /**
     * Runs one resolve-or-download pass on a new thread. A pass that replaces url starts another
     * pass and returns. A pass that reaches the end without an exception clears retryable. Any
     * other ending, while no stop is requested, closes the inputs and calls retryDownload.
     */
    private void startDownload(){
        Thread thread = new Thread(() -> {
            // Set when this pass hands the recording on to a new pass, which then owns the
            // connection and any retry.
            boolean handedOn = false;
            try {
                // onRecordingFinished has called setRunning(true); no new connection is opened.
                if (isRunning()) {
                    log("Stop was requested");

                    return;
                }

                // Reset on every pass, so a failure in this pass leads to a retry even if an
                // earlier pass completed.
                retryable = true;

                // A reused contentType skips the header request; only a null value makes the pass
                // look at the server's response again.
                if(contentType == null) {
                    httpConnection = (HttpURLConnection) (new URL(this.url)).openConnection();
                    httpConnection.setConnectTimeout(35000);
                    httpConnection.setReadTimeout(35000);
                    httpConnection.addRequestProperty("User-Agent", userAgent);
                    contentType = httpConnection.getHeaderField("Content-Type");
                    contentLength = httpConnection.getContentLength();

                    contentStream = httpConnection.getInputStream();

                    // first read content if not too big

                    try {
                        // Only small responses are read as text, because a playlist or JSON reply
                        // is short. A getContentLength of -1, meaning unknown, leaves
                        // contentStream unread for the branches below.
                        if (contentLength > 0 && contentLength < 3000) {
                            body = new StringBuilder();

                            InputStreamReader isr = new InputStreamReader(contentStream);
                            BufferedReader reader = new BufferedReader(isr);

                            while ((line = reader.readLine()) != null) body.append(line);

                            reader.close();
                            isr.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        RecordingUtil.noOp(logTag, ex.getMessage());
                    }

                    // getResponseCode reuses the response already opened by getInputStream.
                    responseCode = httpConnection.getResponseCode();

                    this.log("Found content-type: " + contentType);
                    this.log("Found response code: " + responseCode);

                    if (responseCode >= 301 && responseCode <= 399) {
                        this.log("Going to redirect link");
                        String newUrl = httpConnection.getHeaderField("location");
                        if (!newUrl.isEmpty()) {
                            this.url = newUrl;
                            handedOn = true;
                            startDownload();
                        }
                        return;
                    }
                }
                // JSON replies are scanned for the first quoted http or https link, and the pass
                // restarts with it.
                if (contentType != null && contentType.contains("application/json")) {
                    try {
                        // The body was read above; getContent() gives a stream, not text.
                        String content = body.toString();

                        List<String> links = new ArrayList<>();
                        Matcher matcher = Pattern.compile("\"https?://.*?\"").matcher(content);

                        while (matcher.find()) {
                            links.add(matcher.group());
                            this.log(matcher.group());
                        }

                        if (links.size() > 0) {
                            // the match includes the surrounding quotes
                            this.url = links.get(0).replace("\"", "");
                            contentType = null;
                            handedOn = true;
                            startDownload();
                            return;
                        }
                        else{
                            // A JSON reply that names no link cannot be recorded, so error code 45
                            // is set.
                            setErrorCode("45");
                            setState(this.outputFile, State.ERROR);
                        }
                    } catch (Exception ex) {
                        handleError(ex, context);
                        RecordingUtil.noOp(logTag, ex.getMessage());

                        setErrorCode("45");

                    }
                } else if (contentType != null && ((contentType.contains("application/vnd.apple.mpegurl") ||
                        contentType.contains("audio/x-mpegurl")) || url.contains("m3u") ||
                        body.toString().contains("#EXT"))) {
                    // True means parseM3u replaced url, so the cached type and body are dropped
                    // and a new pass starts. False means the HLS timer took over, and the pass
                    // ends here as completed.
                    if(parseM3u()){
                        contentType = null;
                        body = new StringBuilder();
                        handedOn = true;
                        startDownload();
                        return;
                    }
                } else if ((contentType != null && contentType.matches(".*pls.*")) || (body.toString().contains("File1="))) {
                    // parsePls reads the playlist again from url rather than from body, then
                    // downloads the File1 link.
                    this.parsePls();
                } else {
                    // Any other type is treated as the audio stream and copied to the file until
                    // it ends.
                    downloadFile(this.url);
                }

                this.log("toDoBackground");
                // The pass ended without an exception, so the finally block does not retry.
                retryable = false;
            } catch (Exception ex) {
                // The crash report carries the station description and url, so failures can be
                // traced to a source.
                RecordingUtil.reportCrash(new Exception(ex.getMessage() + " [Station:" + getDescription() + " URL: " + url + "]"));

                handleError(ex, context);
                RecordingUtil.readAppFlags(context, ex);

                this.log("DownloadTask ioexception exception " + ex.getMessage());

                // A stop closes the streams under a running read; that is no error.
                if (!isRunning())
                    setState(outputFile, State.ERROR);
            }
            finally{
                // Cleanup and retry run only when no stop was requested and the pass neither
                // completed nor handed on.
                if(!isRunning() && retryable && !handedOn){
                    // Closes what this pass opened before retrying, so the next pass opens a fresh
                    // connection.
                    log("Retry from final");
                    try {
                        if (contentStream != null) {
                            contentStream.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (httpConnection != null) {
                            httpConnection.disconnect();
                        }
                        httpConnection = null;
                    } catch (Exception ex) {
                    }

                    urlConnection = null;

                    retryDownload();
                }
            }


        });
        thread.start();
    }

    /**
     * Checks for mounted external storage and opens the output stream, returning early with
     * STOPPED if either is missing. It then clears the stop flag and the error code and starts the
     * base timer. Registration and the first resume run after the try block, so an exception in
     * setup still leads to a download attempt.
     */
    @Override
    public void startTimer() {
        try {
            log("Checking storage is available");
            // Check if storage is available
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                setErrorCode("Failed to create recording file.");
                setState("", StreamRecorder.State.STOPPED);

                return;
            }

            log("Creating file");

            // Create an output stream
            outputStream = openOutputStream(context, getRecordingName(), getDescription(), RecordingUtil.getFileExtension(context));

            if (outputStream == null) {
                this.setState(outputFile, State.STOPPED);
                log("Output Stream file not created");
                return;
            }

            // Clears the stop request left by an earlier onRecordingFinished; otherwise
            // resumeDownload would return at once.
            setRunning(false);

            errorCode = "";

            // The station image is fetched next to the recording only for ordinary storage,
            // because its target is built as a plain file path.
            if(!imagePath.trim().isEmpty() && !saveToCustomLocation) RecordingUtil.startDownload(imagePath, getRecordingName() + "/" + getDescription() + ".image");

            super.startTimer();
        } catch (Exception e) {
            handleError(e, context);
        }

        registerReceiver();
        // Call download method

        log("Calling resume for link " + this.url);
        resumeDownload();
    }

    /**
     * Mirrors registerReceiver. The flag keeps unregisterReceiver from being called for a receiver
     * that is not registered, which would throw.
     */
    private void unregisterReceiver() {
        if(!receiverEnabled) return;

        if(receiverRegistered) {
            try {
                context.unregisterReceiver(connectivityReceiver);
                receiverRegistered = false;
            } catch (Exception ex) {
                handleError(ex, context);
            }
        }
    }

    /**
     * Asks for a stop once; later calls return while the flag is set. The stream closing runs on a
     * new thread, because it waits in one-second ticks for the first data. It waits at most 30
     * ticks in total, since tickCount is never reset.
     */
    @Override
    public void onRecordingFinished(boolean validate) {
        if(isRunning()) return;

        log("stop requested");

        // Every pass, retry and resume checks this flag and stands down from here on.
        setRunning(true);

        unregisterReceiver();

        this.setState(outputFile, State.PROCESSING);

        Thread thread = new Thread(() -> {
            // Waits until some data has arrived or tickCount reaches 30, so a stop right after
            // connecting does not close a download that is about to write its first bytes.
            do {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    handleError(e, context);

                    this.log("Sleep thread interruption");
                } finally {
                    tickCount++;

                    this.log("count incremement");
                }


                log("Stop dowwnload runnable rerun");
            } while (!dataReceived && tickCount < 30);

            // If retryTotal is still 0, it takes the value of prevRetries.
            if(retryTotal == 0) retryTotal = prevRetries;

            try {
                if (bufferedInput != null) {
                    bufferedInput.close();
                }
            } catch (Exception ex) {
                handleError(ex, context);
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception ex) {
                handleError(ex, context);
            }

            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception ex) {
                handleError(ex, context);
            }

            prevRetries = 0;

            // A validated stop always ends as COMPLETE. An unvalidated one ends as STOPPED unless
            // currentState is already COMPLETE.
            State newState = State.COMPLETE;

            if (!validate && currentState != State.COMPLETE) {
                newState = State.STOPPED;
            }

            File f = new File(getOutputPath());

            try {
                // A file no longer than the header signature holds no audio, so it is truncated to
                // zero bytes and "err45" is logged.
                if (f.length() == FileSignature.HEADER_SIZE) {

                    RandomAccessFile fi = new RandomAccessFile(f, "rw");
                    fi.setLength(0);
                    fi.close();

                    writeLog("err45");
                }
            }
            catch(Exception ex){

            }

            // Cancelling the timer ends HLS refreshes. Both fields are cleared along with
            // hlsTaskScheduled so a later start can schedule afresh.
            if(hlsTimer != null){
                hlsTimer.cancel();
                hlsTimer = null;
            }

            if(hlsTask != null){
                hlsTask.cancel();
                hlsTask = null;
            }
            hlsTaskScheduled = false;

            stopping = false;

            this.setState(outputFile, newState);
        });

        thread.start();
    }

    /**
     * Revives a download that has not finished a downloadFile call in the last 60 s by going
     * through retryDownload.
     */
    @Override
    public void onStart(){
        final long newTime = System.currentTimeMillis();

        if(newTime - lastDataTime > 60000) {
            log("Retry from revive recorder");

            retryDownload();
        }
    }

    /**
     * Closes the input streams, which makes a blocked read in downloadFile throw and end its pass.
     * It then marks the recorder paused and queues resumeRunnable after 10 s. A second call while
     * paused does nothing.
     */
    protected void pauseDownload() {
        if (paused) {
            log("Downloader already paused");
            return;
        }

        // Close bufferedInput
        if (bufferedInput != null) {
            try {
                bufferedInput.close();
                bufferedInput = null;
            } catch (Exception ex) {
                handleError(ex, context);

                log(ex);
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (Exception ex) {
                handleError(ex, context);

                log(ex);
            }
        }

        // Forces the next pass to fetch the headers again instead of reusing the old type.
        contentType = null;

        // After a stop the state is left to onRecordingFinished rather than shown as connecting.
        if(!isRunning()) {
            setState(outputFile, State.CONNECTING);
        }

        paused = true;

        if(!resumeQueued) {
            handler.postDelayed(resumeRunnable, 10000);
            resumeQueued = true;
        }

        log("Downloader paused");
    }

    /**
     * Starts a new download pass unless one is already active, a stop was requested, or a resume
     * is in progress. Any resume queued by pauseDownload is removed first, so only one pass
     * results.
     */
    protected void resumeDownload() {
        if (paused == false || isRunning() || this.resuming == true) {
            log("Downloader already resumed");
            return;
        }

        this.resuming = true;

        // The queued resume is dropped, because this call starts the download itself.
        if(resumeQueued){
            handler.removeCallbacks(resumeRunnable);
            resumeQueued = false;
        }

        try {
            paused = false;
            log("Downloader resumed");
            setState(outputFile, State.CONNECTING);
            startDownload();
        } catch (Exception ex) {
            RecordingUtil.readAppFlags(context, ex);

            log(ex);
        } finally {
            // startDownload returns as soon as its thread starts, so resuming guards only this
            // method's own body, not the download.
            this.resuming = false;
        }
    }

    /**
     * Only the first call acts while retrying is set. It pauses, then posts StopRecordingTask on
     * the main looper after 5 s; download threads have no looper of their own.
     */
    protected void retryDownload() {
        if(isRunning()) return;
        if (retrying) {
            this.log("Already retrying");
            return;
        }
        retrying = true;
        this.log("Retrying");
        // pauseDownload also queues resumeRunnable on handler after 10 s.
        pauseDownload();
        String output = this.getOutputPath();
        setState(output, State.CONNECTING);

        try {
            Handler handler = new Handler(Looper.getMainLooper());

            // Posted to the main looper so this works from download threads. At 5 s it falls due
            // before the 10 s resume queued by pauseDownload.
            handler.postDelayed(new StopRecordingTask(this), 5000);
        } catch (Exception ex) {
            log(ex);
        }
    }
}
