/*
 * Records a radio stream by running ffmpeg into a temporary cache file and copying that file into
 * the recording output as it grows. When ffmpeg is marked unsupported, it falls back to
 * FallbackRecorder. startTimer() runs RedirectTask, which follows up to four redirects and then
 * runs HttpRetryTask; that task reads the icy-br bitrate and calls startRecording().
 * startRecording() opens the output, starts the watchdog, launches ffmpeg through resumeDownload()
 * and registers a connectivity receiver. Progress events start StreamWriter, failures funnel into
 * retryDownload(), and onRecordingFinished() hands off to StopTask. The helper classes share state
 * through package-private fields from several threads.
 */
package app.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.recorder2.StreamRecorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import k.a.a.h_2;
import k.a.a.i_2;

public class FfmpegRecorder extends StreamRecorder {

    private final String tag = "FFMpegRecorder";
    private String cacheFile = "";
    public  boolean active = false;
    String url = "";
    String userAgent = "";
    private String imagePath = "";
    private String cachePath = "";
    private String lastPath = "";
    boolean supported = true;
    boolean paused;
    private File cacheFileHandle;
    /**
     * Handle returned by startFfmpeg; killProcess() uses it, and it is null until the first
     * launch.
     */
    private i_2 process;
    boolean completed;
    Context context;
    private int duration = 0;
    private h_2 manager;
    private boolean writing = false;
    /**
     * Set by StreamWriter on the first copied chunk and by the output callback. StopTask waits for
     * it, and the finish callback needs it before setting a final state.
     */
    boolean bytesWritten = false;
    private boolean fileCreated = false;
    boolean saveToCustomLocation = false;
    private boolean saveToSd = false;
    boolean responseReceived = false;
    boolean retrying;
    /**
     * 64 KiB copy buffer for StreamWriter; bytesRead holds the size of the last read from the
     * cache file.
     */
    private byte[] recordingBuffer = new byte[65536];
    private int bytesRead;
    private BufferedInputStream inputStream;
    private FileInputStream fileInputStream;
    private RandomAccessFile randomAccessFile;
    private OutputStream fileOutputStream;
    /**
     * Time of the last progress event in epoch milliseconds. onStart() retries when it is more
     * than 60000 ms old.
     */
    long lastProgressTime;
    private Handler handler = new Handler();
    public FallbackRecorder downloader;
    boolean started = false;
    private int retries = 0;
    private String extension = ".cra";
    private boolean usesDownloader = false;
    /**
     * Counts StopTask's 5-second waits, which are capped at 10, so a stop waits at most about 50
     * seconds for data.
     */
    int waitCount = 0;
    /**
     * Cleared by retryDownload() and set again by each chunk StreamWriter copies. While it is
     * false, the err15, err16, err17 and err19 entries are not logged.
     */
    boolean retryable = true;
    private boolean networkRegistered = false;
    private int restartCount = 0;
    private int errorCount = 0;
    /**
     * Audio bitrate in kbit/s for -b:a. HttpRetryTask overwrites it with the icy-br header, so
     * "128" gives "-b:a 128k".
     */
    String bitrate = "64";
    /**
     * Connect and read timeout, in milliseconds, for the redirect and HTTP probes.
     */
    int timeoutMillis = 10000;
    StreamRecorder.State currentState;
    /**
     * Lets HttpRetryTask try the plain-http form of an https URL only once per recorder.
     */
    boolean httpFallbackUsed = false;
    private String[] command;
    private String imageUrl;
    /**
     * Redirect hops seen by RedirectTask; the fifth one ends the recording.
     */
    int redirectCount = 0;
    private BroadcastReceiver networkReceiver = new NetworkReceiver(this);
    /**
     * Milliseconds counted by ProgressWatchdog in 1000 ms steps since the last resetProgress();
     * 30000 or more can trigger a retry.
     */
    int progressElapsed = 0;
    /**
     * Bound to the main looper, so watchdog ticks run on the main thread whatever thread starts
     * them.
     */
    Handler watchdogHandler = new Handler(Looper.getMainLooper());
    final Runnable watchdogRunnable = new ProgressWatchdog(this);

    /**
     * Resolves the output folder from the preferences; if that is null, empty or throws, cachePath
     * is used instead. A WebView is created here only to read the default user agent sent by
     * HttpRetryTask.
     */
    public FfmpegRecorder(Context appContext, String streamUrl, String cachePath, String description, int duration, String image) {
        this.context = appContext;
        this.url = streamUrl;
        // Slashes become dashes because the description is used in file paths; "News/Talk" becomes
        // "News-Talk".
        setDescription(description.replaceAll("/", "-"));
        this.imageUrl = image;
        this.duration = duration;

        extension = RecordingUtil.getFileExtension(appContext);
        WebView webView = new WebView(appContext);
        userAgent = webView.getSettings().getUserAgentString();

        setDuration(this.duration);
        try {
            saveToCustomLocation = new Preferences(appContext).getBoolean("saveToCustomLocation");
            saveToSd = new Preferences(appContext).getBoolean("saveToSD");
            // On KitKat and later, a custom location with no persisted URI permission is turned
            // off, and the preference is cleared, so the default storage path is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && appContext.getContentResolver().getPersistedUriPermissions().size() == 0) {
                saveToCustomLocation = false;
                new Preferences(appContext).putBoolean("saveToCustomLocation", false);
            }
            setRecordingName(RecordingUtil.getStoragePath(appContext, saveToCustomLocation, saveToSd));
        } catch (Exception e) {
            handleError(e, appContext);
        } finally {
            if (getRecordingName() == null || getRecordingName().isEmpty()) {
                setRecordingName(cachePath);
            }
        }

        setLoggingDisabled(saveToCustomLocation);

        // Default locations go through normalizeFolder. Custom locations only gain a trailing
        // separator, so "/x/y" becomes "/x/y/".
        if (!saveToCustomLocation) {
            setRecordingName(RecordingUtil.normalizeFolder(getRecordingName()));
        } else {
            if (getRecordingName().charAt(getRecordingName().length() - 1) != File.separator.charAt(0)) {
                setRecordingName(getRecordingName() + File.separator);
            }
        }

        log("RECORDING PATH " + getRecordingName());
    }

    /**
     * Starts the command with the object returned by h_2.a(context) and a new FfmpegCallbackImpl.
     * If starting throws, a retry is scheduled unless isRunning() is true.
     */
    private void startFfmpeg(String[] params) {
        try {
            manager = h_2.a(context);
            process = manager.a(params, new FfmpegCallbackImpl(this));
        } catch (Exception e) {
            handleError(e, context);
            if (!isRunning()) {
                log("ffmpeg exception retry");
                retryDownload();
            }
        }
    }

    /**
     * Starts a new StreamWriter unless one is copying or the fallback downloader is in use.
     */
    final void startWriter() {
        if (!writing && !usesDownloader) {
            Thread writerThread = new StreamWriter();
            writerThread.start();
        }
    }

    /**
     * Returns true while ffmpeg is usable. Otherwise it builds a FallbackRecorder on the same URL
     * and folder, adopts its recording name, relays its states through RecorderStateListener,
     * starts it and returns false. Pause, resume and finish calls are then forwarded to that
     * downloader.
     */
    final boolean ensureSupported() {
        if (!supported) {
            log("FFMpeg not supported");
            if (usesDownloader) {
                extension = "";
            }
            downloader = new FallbackRecorder(context, url, getRecordingName(), getDescription(), duration, imageUrl, false);
            setRecordingName(downloader.getRecordingName());
            RecorderStateListener stateListener = new RecorderStateListener(this);
            downloader.addListener(stateListener);
            downloader.startTimer();
            // The downloader names its output file as it starts.
            setOutputFile(downloader.getOutputPath());
            return false;
        }
        return true;
    }

    final void startHttpRetry() {
        Thread t = new Thread(new HttpRetryTask(this));
        t.start();
    }

    final void startRedirectCheck() {
        Thread t = new Thread(new RedirectTask(this));
        t.start();
    }

    /**
     * Deletes the cache file, closes the streams reading it, then empties an output that holds
     * only the signature header. Each step catches its own errors, so the later steps still run.
     */
    final void cleanupFiles() {
        try {
            if (cacheFileHandle == null) {
                cacheFileHandle = new File(cachePath);
            }
            if (cacheFileHandle != null) {
                cacheFileHandle.delete();
            }
            cacheFileHandle = null;
        } catch (Exception ignored) {
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            log("File streams closed");
        } catch (IOException e) {
            handleError(e, context);
            log(e.getMessage());
        }

        // a file that holds nothing but the signature header is emptied
        try {
            File out = new File(getOutputPath());
            if (out.length() == FileSignature.HEADER_SIZE && FileSignature.hasSignature(getOutputPath())) {
                try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
                    file.setLength(0L);
                }
                writeLog("err45");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves to PROCESSING, kills ffmpeg through pauseDownload() and removes the cache files; the
     * caller sets the final state afterwards.
     */
    final void forceStop() {
        setState(getOutputPath(), State.PROCESSING);
        pauseDownload();
        cleanupFiles();
        log("Called FFMpegRecorder forcestop");
    }

    /**
     * Only the active network is checked; when there is none, the network counts as unavailable.
     */
    final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sets error code 21 and STOPPED when external storage is not mounted or no output stream
     * opens. Otherwise the station image is saved beside the recording for default locations, or
     * to a time-stamped cache file for custom ones.
     */
    final void startRecording() {
        setErrorCode("");
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            setErrorCode("21");
            setState(outputFile, State.STOPPED);
            return;
        }

        if (!usesDownloader) {
            try {
                fileOutputStream = openOutputStream(context, getRecordingName(), getDescription(), RecordingUtil.getFileExtension(context));
                if (fileOutputStream != null) {
                    fileCreated = true;
                    log("File created " + outputFile);
                } else {
                    log("null fileoutput stream");
                    setErrorCode("21");
                    setState(outputFile, State.STOPPED);
                    return;
                }
                if (!imageUrl.trim().isEmpty() && !saveToCustomLocation) {
                    log("Save station image");
                    String dest = getRecordingName() + "/" + getDescription() + ".image";
                    RecordingUtil.startDownload(imageUrl, dest);
                } else if (saveToCustomLocation) {
                    // The last dot-separated part of the image URL becomes the extension, so
                    // "logo.png" keeps "png"; a URL with no dot gets ".jpeg".
                    String[] imgParts = imageUrl.split("\\.");
                    String cached = context.getCacheDir().getAbsolutePath() + "/" + new Date().getTime();
                    if (imgParts.length > 1) {
                        imagePath = cached + "." + imgParts[imgParts.length - 1];
                    } else {
                        imagePath = cached + ".jpeg";
                    }
                    RecordingUtil.startDownload(imageUrl, imagePath);
                }
            } catch (Exception e) {
                handleError(e, context);
                log(e.getMessage());
            }
        }
        // paused is set first because resumeDownload() launches ffmpeg only from a paused state.
        paused = true;
        startWatchdog();
        resumeDownload();
        registerNetworkReceiver();
    }

    /**
     * networkRegistered becomes true even when registering throws, so a failed attempt is not
     * repeated on later calls.
     */
    private void registerNetworkReceiver() {
        if (!networkRegistered) {
            log("Register network connectivity");
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                context.registerReceiver(networkReceiver, filter);
            } catch (Exception e) {
                handleError(e, context);
            } finally {
                networkRegistered = true;
            }
        } else {
            log("Network connectivity already registered");
        }
    }

    final void resetProgress() {
        progressElapsed = 0;
    }

    /**
     * Zeroes the counter and posts ProgressWatchdog to the main looper through a short-lived
     * thread running WatchdogStarter.
     */
    final void startWatchdog() {
        resetProgress();
        WatchdogStarter starter = new WatchdogStarter(this);
        new Thread(starter).start();
    }

    /**
     * The flag is cleared even if unregistering throws, so a second call does nothing.
     */
    final void unregisterNetworkReceiver() {
        if (networkRegistered) {
            log("Unregister network connectivity");
            try {
                context.unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                handleError(e, context);
            } finally {
                networkRegistered = false;
            }
        }
    }

    /**
     * When ffmpeg is unsupported, the fallback has already started inside ensureSupported(), so
     * nothing else runs. Otherwise the redirect check starts the connection chain before the base
     * timer starts.
     */
    @Override
    public void startTimer() {
        if (!ensureSupported()) {
            return;
        }
        setState(getOutputPath(), State.PROCESSING);
        startRedirectCheck();
        super.startTimer();
    }

    /**
     * Sets running first, so the callbacks and tasks that check isRunning() stop scheduling
     * retries. The stop runs on a new thread because StopTask may sleep up to ten times five
     * seconds.
     */
    @Override
    public void onRecordingFinished(boolean markComplete) {
        setRunning(true);
        unregisterNetworkReceiver();
        if (downloader != null) {
            downloader.onRecordingFinished(markComplete);
            return;
        }
        setState(getOutputPath(), State.PROCESSING);
        Thread stopThread = new Thread(new StopTask(this, markComplete));
        stopThread.start();
        log("Called FFMpegRecorder stop");
    }

    /**
     * Retries when no progress has been seen for over 60 seconds; a lastProgressTime still at 0
     * from construction always qualifies.
     */
    @Override
    public void onStart() {
        long now = System.currentTimeMillis();
        if (now - lastProgressTime > 60000) {
            log("reviveRecorder retry");
            retryDownload();
        }
    }

    /**
     * Forwards to the downloader when there is one. Otherwise it deletes the cache file, kills
     * ffmpeg, sets CONNECTING and marks the recorder paused, so a second call only logs.
     */
    protected void pauseDownload() {
        if (downloader != null) {
            downloader.pauseDownload();
            return;
        }
        if (paused) {
            log("Recorder already paused");
            return;
        }

        try {
            if (cacheFileHandle != null && cacheFileHandle.exists()) {
                if (cacheFileHandle.delete()) {
                    cacheFileHandle = null;
                }
            }
        } catch (Exception ignored) {
        }

        killProcess();
        log("Downloader paused");
        setState(getOutputPath(), State.CONNECTING);
        paused = true;
    }

    /**
     * Acts only when paused and isRunning() is false. Each resume gets a new cache file named with
     * the current time and opens the reader that StreamWriter copies from. It then builds the
     * ffmpeg command that encodes the stream to MP3 at the chosen bitrate into that file.
     */
    protected void resumeDownload() {
        if (downloader != null) {
            downloader.resumeDownload();
            return;
        }

        String msg;
        if (paused && !isRunning()) {
            cachePath = context.getCacheDir().getAbsolutePath() + File.separator + "cache" + new Date().getTime() + ".temp";
            if (ensurePath(cachePath, false)) {
                cacheFileHandle = new File(cachePath);
            }
            try {
                fileInputStream = new FileInputStream(cachePath);
                randomAccessFile = new RandomAccessFile(cachePath, "rw");
                inputStream = new BufferedInputStream(fileInputStream, 512);
            } catch (FileNotFoundException e) {
                handleError(e, context);
                log(e.getMessage());
            }

            boolean mmsStream = false;
            if (url.contains("mms://") || url.contains("mmsh://")) {
                url = url.replace("mms://", "mmsh://");
                mmsStream = true;
            }

            String[] urlParts = url.split(":");
            try {
                Integer.parseInt(urlParts[2].split("/")[0]);
            } catch (Exception ignored) {
            }
            url = url.trim();

            if (mmsStream) {
                command = new String[]{
                    "-y",
                    "-i",
                    url,
                    "-b:a",
                    bitrate + "k",
                    "-f",
                    "mp3",
                    cachePath
                };
            } else {
                // ffmpeg reads -timeout for HTTP input in microseconds, so 30000000 is 30 seconds;
                // -reconnect 1 lets it reopen a dropped connection.
                command = new String[]{
                    "-y",
                    "-timeout",
                    "30000000",
                    "-reconnect",
                    "1",
                    "-i",
                    url,
                    "-b:a",
                    bitrate + "k",
                    "-f",
                    "mp3",
                    cachePath
                };
            }

            log("Executing cmd for " + url);
            startFfmpeg(command);
            setState(getOutputPath(), State.DOWNLOADING);
            // Cleared only after launch, so pauseDownload() before this point is ignored as
            // "already paused".
            paused = false;
            msg = "Downloader resumed " + url;
        } else {
            msg = "Recorder already resumed ";
        }
        log(msg);
    }

    /**
     * The retrying flag collapses overlapping failure reports into one retry. RetryTask clears it
     * after resuming five seconds later on the main looper. retryable stays false until
     * StreamWriter copies new data.
     */
    protected void retryDownload() {
        if (retrying) {
            log("Already retrying");
            return;
        }

        retrying = true;
        log("RETRYing");
        retryable = false;
        pauseDownload();
        setState(getOutputPath(), State.CONNECTING);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new RetryTask(this), 5000);
    }

    /**
     * Does nothing before the first launch, while process is null. Errors are logged, not thrown,
     * so callers continue their cleanup.
     */
    public void killProcess() {
        log("Stop Command called");
        try {
            if (process != null && !process.b()) {
                process.a();
            }
        } catch (Exception e) {
            handleError(e, context);
            log("Exception occured from killing process");
        }
    }

    /**
     * Copies whatever the cache file holds into the output, 64 KiB at a time, and exits when a
     * read returns zero or fewer bytes. The next progress event starts another writer, which
     * continues from the same stream position.
     */
    private class StreamWriter extends Thread {
        @Override
        public void run() {
            if (!writing) {
                try {
                    // Opens the output in append mode when startRecording did not, and writes the
                    // signature header only when the extension contains "cra".
                    if (!fileCreated || fileOutputStream == null) {
                        fileCreated = true;
                        fileOutputStream = new FileOutputStream(getOutputPath(), true);

                        if (extension.contains("cra")) {
                            byte[] header = FileSignature.getSignature();
                            fileOutputStream.write(header, 0, header.length);
                        }
                    }

                    writing = true;
                    while ((bytesRead = fileInputStream.read(recordingBuffer, 0, recordingBuffer.length)) > 0) {
                        fileOutputStream.write(recordingBuffer, 0, bytesRead);
                        if (!bytesWritten) {
                            bytesWritten = true;
                            log("Bytes written");
                        }
                        // New data makes the recording retryable again, which re-enables the
                        // error-code logging after a retry.
                        retryable = true;
                    }
                } catch (Exception e) {
                    handleError(e, context);
                    log(e.getMessage());
                } finally {
                    writing = false;
                }
            }
        }
    }

}
