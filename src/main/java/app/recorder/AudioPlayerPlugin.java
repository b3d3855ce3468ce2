/*
 * Connects a Flutter method channel named "bz.rxla.flutter/audio" to one shared player, to stream
 * recorders and to scheduled recordings. Calls from Dart arrive in onMethodCall, which sends them
 * on to play, pause, seek, stop, recording, scheduling and preference helpers. Player callbacks,
 * recorder callbacks and audio focus changes are each turned into "audio.*" events, which
 * sendEvent posts back over the channel on the main looper. State lives in static fields
 * (instance, context, channel, downloadId, needsReload) and in instance fields that several
 * callbacks share. registerWith must run first: it sets context and mainHandler, and without them
 * play fails and sendEvent drops every event.
 */
package app.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import bz.rxla.audioplayer.services.PlayerService;

import app.radio.recorder.listener.NowPlayingListener;
import app.listener.PlaylistListener;
import app.listener.RecorderListener;

import app.recorder2.StreamRecorder;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import d.d.b.b.ca;
import d.d.b.b.e.e_2;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterNativeView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object takes every listener role, so recorder, playlist, focus and player callbacks all land
 * on the same singleton; the a, b and c overrides further down come from the d.d.b.b.O.b_2
 * interface.
 */
public class AudioPlayerPlugin implements Serializable, PlaylistListener,
    MethodChannel.MethodCallHandler, RecorderListener,
    d.d.b.b.O.b_2,
    AudioManager.OnAudioFocusChangeListener {
    /// ExoPlayer stuff
    private PluginRegistry.Registrar registrar;
    private com.google.android.exoplayer2.ui.c_2 playerView;
    /**
     * Stays null until play builds it and is set back to null by releasePlayer, so every method
     * that touches it checks for null first.
     */
    public d.d.b.b.aa player;
    private com.google.android.exoplayer2.upstream.l_2.a_2 dataSourceFactory;
    private d.d.b.b.X renderersFactory;
    private d.d.b.b.H trackSelector;
    private d.d.b.b.k.k_2.b_2 bandwidthMeter;
    private d.d.b.b.i.t mediaSource;
    private ca.a_2 window;
    private ca.b_2 period;
    /**
     * Both handlers are made without an explicit looper, so they bind to the looper of the thread
     * that builds the static singleton.
     */
    final Handler progressHandler = new Handler();
    final Handler bufferingHandler = new Handler();
    Handler handler;
    Runnable runnable;
    /**
     * Static registries shared by every caller; the recorder for the current recording is looked
     * up here by downloadId, not kept in a field.
     */
    private static PlayerRegistry downloadManager = PlayerRegistry.getInstance();
    private static RecorderRegistry fileManager = RecorderRegistry.getInstance();
    AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * play compares the new URL with this value to decide whether to build a new source; stop
     * resets it to "" so the next play always reloads.
     */
    public String currentUrl = "";
    public String mediaUrl = "";
    public long reportedPosition = 0;
    public String radioStationId = "";
    public String stationName = "";
    public String showName = "";
    public String albumArt = "";
    private boolean serviceRunning = false;
    private boolean  resumeOnFocus = false;
    /**
     * A value of 0 is treated as "no recording" by stop and stopDownload; startDownload replaces
     * it with the id of the recorder it registers.
     */
    private static int downloadId;
    /**
     * needsReload is set by the error callback and forces play to rebuild the source even for the
     * same URL; a play that gets through setup clears it.
     */
    private static boolean needsReload, useCustomDownloader;
    private boolean initialized;
    boolean playing = false, buffering;
    private boolean localFile = false;
    /**
     * Field initializers run in order, so bufferForPlaybackMs takes minBufferMs (10000) and
     * bufferAfterRebufferMs then takes that 10000 too.
     */
    private int minBufferMs = 10000;
    private int maxBufferMs = 120000;
    /**
     * 900000 ms is 15 minutes.
     */
    private int backBufferMs = 900000;
    public int bufferForPlaybackMs = minBufferMs;
    private int bufferAfterRebufferMs = bufferForPlaybackMs;
    public boolean isHls = false;
    
// Sleep timer
int sleepCountdown = 0;
/**
 * Reset to 0 with sleepCountdown by cancelPositionTimer; SleepTimerTask reads and updates both.
 */
int sleepElapsed = 0;
private TimerTask sleepTimerTask;
/**
 * The sleep countdown reuses positionTimer, so any earlier countdown is cancelled first; the task
 * runs at once and then every 1000 ms until cancelPositionTimer stops the timer.
 */
private void startSleepTimer(int timeToSleep) {
    cancelPositionTimer();
    sleepCountdown = timeToSleep;
    sleepTimerTask = new SleepTimerTask(this);
    this.positionTimer = new Timer();
    this.positionTimer.scheduleAtFixedRate(this.sleepTimerTask, 0, 1000);
}

    /**
     * Guards registering the receivers twice: the ready-and-playing callback registers them only
     * when this is false, and the stopped callback unregisters them only when it is true.
     */
    private boolean receiversRegistered = false;
    boolean pendingStart = false;
    boolean pausedByNoise = false;
    boolean headsetConnected = false;
    private BroadcastReceiver headsetReceiver = new HeadsetReceiver(this);
    private BroadcastReceiver noisyReceiver = new NoisyReceiver(this);
    /**
     * Maps titleIndex to a fetched title; being a TreeMap, its first entry always holds the
     * smallest index, which NowPlayingFetcher releases first.
     */
    private TreeMap < Integer, String > titleHistory = new TreeMap < > ();
    private Timer positionTimer;
    private TimerTask metadataTask;
    private Timer metadataTimer;
    private NowPlayingListener nowPlayingListener;
    private Handler mainHandler;
    private Runnable sendRunnable;

    /**
     * Private so that the static instance field is the only object; getInstance returns it.
     */
    private AudioPlayerPlugin() {}

    /**
     * Builds a new runnable on each call and posts it to the main looper, because channel calls
     * are made from the platform thread; any exception from invokeMethod is swallowed, and with no
     * mainHandler the event is dropped.
     */
    final void sendEvent(String event, final Object data) {
        this.sendRunnable = new Runnable() {
            public void run() {
                try {
                    channel.invokeMethod(event, data);
                } catch (Exception ex) {
                }
            }
        };

        if (mainHandler != null)
            mainHandler.post(this.sendRunnable);
    }

    /**
     * The isHls flag passed along is the one from the most recent play, not a parameter of the
     * schedule call.
     */
    private void scheduleRecording(String uniqueId, String streamUrl, String imageUrl, String customPath, String name,
        String futureDateMilliseconds, String duration, String repeatDays) {
        DownloadScheduler.getInstance(context).scheduleDownload(uniqueId, streamUrl, imageUrl, customPath, name,
            futureDateMilliseconds, duration, isHls, repeatDays);
    }

    /**
     * A recorder is made only when none is registered under downloadId; otherwise the existing
     * recorder's timer is restarted and the new URL, path, name and image are ignored.
     */
    private void startDownload(String streamUrl, String customPath, String name, String imageUrl) {
        if (downloadManager.getRecorder(downloadId) == null) {
            try {
                // If the FFmpeg readiness check throws, the fallback recorder is used, just as
                // when it returns false.
                useCustomDownloader = RecordingUtil.isFfmpegReady(context);
            } catch (Exception exception) {
                useCustomDownloader = false;
            }
            StreamRecorder recorder;
            if (useCustomDownloader) {
                recorder = new FfmpegRecorder(context, streamUrl, customPath,
                    name, 0, imageUrl);
            } else {
                recorder = new FallbackRecorder(context, streamUrl, customPath,
                    name, 0, imageUrl);
            }

            int id = recorder.getId();
            // The recorder is registered under its own id, and that id becomes downloadId so stop,
            // stopDownload and getDownloadState can find it again.
            downloadManager.registerRecorder(recorder, id);
            downloadId = id;

            downloadManager.getRecorder(downloadId).addListener(this);
        }
        downloadManager.getRecorder(downloadId).startTimer();
    }

    /**
     * Returns at once; the duration arrives later through FileDurationCallback.
     */
    private void queryRemoteFile(String streamUrl) {
        RecordingUtil.fetchDuration(streamUrl, context, new FileDurationCallback(this));
    }

    private void cancelSchedule(String scheduleId) {
        DownloadScheduler.getInstance(context).cancelAlarm(scheduleId);
    }

    private void cancelAllSchedules() {
        DownloadScheduler.getInstance(context).rescheduleAll();
    }

    /**
     * Reads the whole response into one string, takes Header.Subtitle from the JSON, and either
     * publishes it right away or queues it against the playback position.
     */
    class NowPlayingFetcher extends AsyncTask <String, Void, Void> {

        @Override
        protected Void doInBackground(String...params) {
            String fetchUrl = params[0];
            try {
                URL url = new URL(fetchUrl);
                URLConnection connection = url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                String response = builder.toString();
                JSONObject feed = new JSONObject(response);
                JSONObject header = feed.getJSONObject("Header");
                String subtitle = header.getString("Subtitle");

                // With no player, playback has stopped, so the fetched title is thrown away.
                if (player == null)
                    return null;

                // While playing with nothing queued, the title is published at once and not
                // stored.
                if (playing && titleHistory.size() == 0) {
                    if (nowPlayingListener != null) {
                        nowPlayingListener.onNowPlaying(subtitle);
                        sendEvent("audio.onNowPlaying", subtitle);
                    }
                    return null;
                }

                // Otherwise the title is queued under the current titleIndex, so it waits until
                // playback reaches that point.
                titleHistory.put(titleIndex, subtitle);

                if (titleHistory.size() > 0) {
                    Map.Entry < Integer, String > firstElement = titleHistory.entrySet().iterator().next();
                    Integer firstKey = firstElement.getKey();
                    String firstTitle = firstElement.getValue();
                    // Only the oldest entry can be released, and only once positionMs has passed
                    // its key: with key 40000, a fetch at positionMs 39000 keeps it queued and a
                    // later fetch at 41000 publishes and removes it.
                    if (positionMs > firstKey) {
                        if (nowPlayingListener != null) {
                            nowPlayingListener.onNowPlaying(firstTitle);
                            sendEvent("audio.onNowPlaying", firstTitle);
                        }
                        titleHistory.remove(firstKey);
                    }
                }
            } catch (IOException | JSONException e) {}
            return null;
        }
    }

    /**
     * Calls doInBackground directly instead of execute, so the request and parsing run on the
     * calling thread before this returns.
     */
    final void fetchNowPlaying() {
        NowPlayingFetcher task = new NowPlayingFetcher();
        task.doInBackground(
            "https://feed.tunein.com/profiles/" + radioStationId + "/nowPlaying?formats=mp3,aac,ogg,flash,html&partnerId=YOUR_PARTNER_ID&render=json"
        );
    }

    public static AudioPlayerPlugin getInstance() {
        return instance;
    }

    /**
     * The recorder callbacks ignore their list argument and send the registry's current list for
     * that category.
     */
    @Override
    public void onRecordingFilesChanged(ArrayList < String > files) {
        sendEvent("audio.onFileRecording", getFilesInRecording());
    }

    @Override
    public void onFileError(String file) {
        sendEvent("audio.onFileError", file);
    }

    @Override
    public void onProcessingFilesChanged(ArrayList < String > files) {
        sendEvent("audio.onFileProcessing", getFilesInProgress());
    }

    @Override
    public void onFileCompleted(String file) {
        sendEvent("audio.onFileCompleted", file);
    }

    @Override
    public void onConnectingFilesChanged(ArrayList < String > files) {
        sendEvent("audio.onFileConnecting", getFilesInConnecting());
    }

    public ArrayList < String > getFilesInProgress() {
        return fileManager.getProcessingFiles();
    }

    public ArrayList < String > getFilesInRecording() {
        return fileManager.getRecordingFiles();
    }

    public ArrayList < String > getFilesInConnecting() {
        return fileManager.getConnectingFiles();
    }

    @Override
    public void onProgress(StreamRecorder downloader, long progress) {
        sendEvent("audio.onDownloadDuration", progress);
    }

    /**
     * Acts only on the recorder registered under downloadId, not on the downloader argument; it
     * returns early if that recorder is gone.
     */
    @Override
    public void onStateChanged(StreamRecorder downloader, StreamRecorder.State state) {
        if (downloadManager.getRecorder(downloadId) == null)
            return;
        if (state == StreamRecorder.State.DOWNLOADING)
            sendEvent("audio.onDownloading", null);
        else if (state == StreamRecorder.State.STOPPED || state == StreamRecorder.State.ERROR
                || state == StreamRecorder.State.COMPLETE) {
            // An error sends the recorder's error code, but the recorder stays registered, so
            // getDownloadState can still report -1.
            if (state == StreamRecorder.State.ERROR && downloadManager.getRecorder(downloadId) != null) {
                sendEvent("audio.onDownloadError", downloadManager.getRecorder(downloadId).getErrorCode());
            }
            if (state == StreamRecorder.State.STOPPED || state == StreamRecorder.State.COMPLETE) {
                sendEvent("audio.onDownloadStop", null);
            }
            // Stopped or complete recordings detach this listener and leave the registry, which
            // frees downloadId's slot for the next startDownload.
            if (state == StreamRecorder.State.STOPPED || state == StreamRecorder.State.COMPLETE) {
                if (downloadManager.getRecorder(downloadId) != null) {
                    downloadManager.getRecorder(downloadId).removeListener(this);
                    downloadManager.unregisterRecorder(downloadId);
                }
                return;
            }
        } else if (state == StreamRecorder.State.PROCESSING) {
            sendEvent("audio.onDownloadProcess", null);
        } else if (state == StreamRecorder.State.CONNECTING) {
            sendEvent("audio.onDownloadConnecting", null);
        }
    }

    private void onDestroy() {}

    @Override
    public void c(int state) {
        d.d.b.b.O.b_2.super.c(state);
    }

    /**
     * For HLS the reported position comes from positionMs, which positionUpdater keeps, as long as
     * it is above 0; otherwise it comes from the player's getCurrentPosition.
     */
    public void seekTo(double position) {
        if (this.player != null) {
            // Seconds are scaled before the cast, so 12.7 becomes 12700.
            this.player.a((int) (position * 1000));
            Number currentPosition;
            if (this.isHls && this.positionMs > 0) {
                currentPosition = this.positionMs;
            } else {
                currentPosition = this.player.getCurrentPosition();
            }
            sendEvent("audio.onCurrentPosition", currentPosition);
        }
    }

    /**
     * Hands false to the player's a method; a call with no player does nothing.
     */
    public void pause() {
        if (this.player != null)
            this.player.a(false);
    }

    /**
     * stop clears currentUrl and releases the player, so this play builds a fresh player and
     * source for the same mediaUrl and isHls.
     */
    public void retry() {
        stop();
        play(mediaUrl, isHls);
    }

    /**
     * Posted to progressHandler by play; positionMs is what it maintains and what seekTo reports
     * for HLS.
     */
    Runnable positionUpdater = new PositionUpdater(this);
    int positionMs = 0;
    /**
     * Key for queued titles in titleHistory; the stopped callback resets it to 0 along with
     * positionMs.
     */
    int titleIndex = 0;

    /**
     * The service is started once, audio focus is requested, the metadata timer is started, and on
     * first use the player and media source are built; play then hands the player false and then
     * true and starts position updates.
     */
    public void play(String mediaUrl, boolean isHls) {
        if (!this.serviceRunning) {
            Intent svc = new Intent(context, PlayerService.class);
            // From Android O on, a service started from the background has to go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                context.startService(svc);
            else {
                context.startForegroundService(svc);
            }
            this.serviceRunning = true;
        }
        this.mediaUrl = mediaUrl;
        try {
            this.resumeOnFocus = false;

            // Requests focus on the music stream for a full gain; a failed request means playback
            // does not start.
            int res = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                sendEvent("audio.onError",
                    context.getResources().getString(StringRes.player_audio_request_error));
                return;
            }
            // window and period are rebuilt on every play, even when the player already exists.
            this.window = new ca.a_2();
            this.period = new ca.b_2();

            // The metadata timer is made only once per session (releaseResources sets it back to
            // null): the first tick comes after 10 s, then every 30 s, so at 10 s, 40 s, 70 s and
            // so on, each time with an empty title history.
            if (this.metadataTimer == null) {
                this.metadataTimer = new Timer();
                this.titleHistory = new TreeMap < > ();

                this.metadataTask = new TickTask(this);
                this.metadataTimer.scheduleAtFixedRate(this.metadataTask, 10000, 30000);
            }

            this.localFile = !mediaUrl.contains("://");

            // The source is set up only when the player is built here; with a player already
            // present, a call only updates mediaUrl and hands the existing player false and then
            // true, so switching streams needs stop first, as retry does.
            if (this.player == null) {
                if (this.bandwidthMeter == null) {
                    this.bandwidthMeter = new d.d.b.b.k.b_2.c_2();
                }
                if (this.renderersFactory == null) {
                    this.renderersFactory = (eventHandler, videoListener, audioListener, textOutput,
                        metadataOutput, drmSessionManager) -> new d.d.b.b.T[0];
                }

                com.google.android.exoplayer2.upstream.p allocator =
                    new com.google.android.exoplayer2.upstream.p(true, 1024 * 1024);
                d.d.b.b.t.a_2 builder = new d.d.b.b.t.a_2();
                // The four values go in as 10000, 120000, 10000 and 10000 with the defaults.
                builder.a(
                    this.minBufferMs,
                    this.maxBufferMs,
                    this.bufferForPlaybackMs,
                    this.bufferAfterRebufferMs
                );
                builder.a(this.backBufferMs, true);
                builder.a(allocator);

                this.trackSelector = builder.a();

                d.d.b.b.aa.a_2 playerBuilder = new d.d.b.b.aa.a_2(context);
                playerBuilder.a(this.trackSelector);
                this.player = playerBuilder.a();

                this.player.a(this);
                this.serviceRunning = true;
                // If the URL is unchanged and no error has flagged a reload, the source set
                // earlier stays in place.
                if (!mediaUrl.equals(this.currentUrl) || needsReload) {
                    this.isHls = isHls;
                    this.currentUrl = mediaUrl;
                    // Local files with the signature that FileSignature checks for get
                    // FileDataSourceFactory; other local paths get the plain factory below.
                    if (this.localFile && FileSignature.hasSignature(this.currentUrl)) {
                        this.dataSourceFactory = new FileDataSourceFactory();
                        RecordingUtil.noOp("bz.rxla.flutter/audio", "CRYPT DATA SOURCE");
                    } else {
                        if (this.currentUrl.contains("://")) {
                            this.dataSourceFactory =
                            new com.google.android.exoplayer2.upstream.v(
                                d.d.b.b.l.I.a(context, "ExamplePlayer"), null, 8000,
                                8000, true);
                        } else {
                            this.dataSourceFactory =
                            new com.google.android.exoplayer2.upstream.t(context, "ExamplePlayer");
                            RecordingUtil.noOp("bz.rxla.flutter/audio", "NORMAL DATA SOURCE");
                        }

                    }

                    d.d.b.b.i.k_2 source;
                    // HLS URLs go through HlsMediaSource; everything else goes through the
                    // extractor-based factory.
                    if (isHls) {
                        source = new HlsMediaSource.Factory(this.dataSourceFactory)
                            .a(Uri.parse(this.currentUrl));
                    } else {
                        // currentUrl was set just above, so the mediaUrl fallback applies only
                        // when both are empty.
                        String url = this.currentUrl.isEmpty() ? mediaUrl : this.currentUrl;
                        e_2 extractorsFactory = new e_2();
                        extractorsFactory.a(true);
                        d.d.b.b.i.x.a_2 extractorFactory = new d.d.b.b.i.x.a_2(this.dataSourceFactory, extractorsFactory);

                        // Paths without a scheme become file URIs, so plain paths such as
                        // "/sdcard/x.mp3" resolve on disk.
                        source = extractorFactory.a(url.contains("://") ?
                            Uri.parse(url) :
                            Uri.fromFile(new File(url)));
                    }
                    this.mediaSource = source;
                    this.player.a(this.mediaSource);
                }
            }
            this.player.a(false);
            this.player.a(true);
            // The position loop is posted only when not already playing, so a second play while
            // running does not start a second loop.
            if (!this.playing && this.progressHandler != null) {
                this.progressHandler.post(this.positionUpdater);
            }
            needsReload = false;
        } catch (Exception ex) {
            // Any failure during setup reaches Dart as audio.onError carrying the exception's
            // text; the service may already be running at that point.
            sendEvent("audio.onError", ex.toString());
        }
    }

    @Override
    public void a(boolean isLoading) {
        d.d.b.b.O.b_2.super.a(isLoading);
    }

    /**
     * Playback states map to events: 1 sends onStop and resets positions and receivers, 2 sends
     * onBuffering, 3 sends onStart or onPause depending on playWhenReady, and 4 sends onComplete.
     */
    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // Cleared on every state change, so only state 2 leaves it true.
        buffering = false;
        switch (playbackState) {
        case 1:
            sendEvent("audio.onStop", null);
            positionMs = 0;
            titleIndex = 0;
            playing = false;
            try {
                if (receiversRegistered) {
                    context.unregisterReceiver(headsetReceiver);
                    context.unregisterReceiver(noisyReceiver);
                    receiversRegistered = false;
                    pendingStart = false;
                }
            } catch (Exception exception) {}
            break;
        case 2:
            sendEvent("audio.onBuffering", null);
            buffering = true;
            playing = false;
            // bufferingResetter runs 200 ms after a buffering state is entered.
            bufferingHandler.postDelayed(bufferingResetter, 200);
            break;
        case 3:
            if (playWhenReady) {
                try {
                    if (!receiversRegistered) {
                        IntentFilter filter = new IntentFilter();
                        // HEADSET_PLUG is added only from Lollipop on; the Bluetooth connect and
                        // disconnect actions are always added.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            filter.addAction("android.intent.action.HEADSET_PLUG");
                        }
                        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
                        context.registerReceiver(headsetReceiver, filter);
                        // The flag is set once the headset receiver is registered, before the
                        // noisy receiver; the stopped branch unregisters both together.
                        receiversRegistered = true;
                        IntentFilter noisyFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
                        context.registerReceiver(noisyReceiver, noisyFilter);
                    }
                } catch (Exception exception) {}
                sendEvent("audio.onStart", player.m());
                playing = true;
                // Returns rather than breaking so that playing stays true; the paused path below
                // sets it to false.
                return;
            }
            sendEvent("audio.onPause", player.m());
            playing = false;
            break;
        case 4:
            sendEvent("audio.onComplete", null);
            playing = false;
            break;
        default:
            break;
        }
    }

    private final Runnable bufferingResetter = new BufferPercentUpdater(this);

    @Override
    public void a(d.d.b.b.N playbackParameters) {
        d.d.b.b.O.b_2.super.a(playbackParameters);
    }

    /**
     * needsReload is set first, so whichever path is taken, the next play rebuilds the source.
     * With type 0, causes of the first two listed types trigger retry, causes not of type
     * d.d.b.b.i.H are ignored, and H falls through to stop with onStop and onError. With any other
     * type, a message containing "IllegalStateException" triggers retry.
     */
    @Override
    public void a(d.d.b.b.w error) {
        needsReload = true;
        if (error.a == 0) {
            if (error.a() instanceof com.google.android.exoplayer2.upstream.z.c_2 ||
                error.a() instanceof d.d.b.b.i.l_2) {
                retry();
                return;
            }
            if (!(error.a() instanceof d.d.b.b.i.H)) {
                return;
            }
        } else if (error.getMessage() != null && error.getMessage().contains("IllegalStateException")) {
            retry();
            return;
        }
        stop();
        sendEvent("audio.onStop", null);
        sendEvent("audio.onError",
            error.toString());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        RecordingUtil.noOp("bz.rxla.flutter/audio", "" + focusChange);
        RecordingUtil.noOp("bz.rxla.flutter/audio", "Play on focus gain " + this.resumeOnFocus);
        // Any loss of focus (ducking, transient or permanent) pauses playback if it is running; a
        // later full gain resumes only if that pause came from here.
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && focusChange != AudioManager.AUDIOFOCUS_LOSS) {
            // Only a full gain after a pause made here resumes, and play clears resumeOnFocus
            // itself before requesting focus again.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN && this.resumeOnFocus) {
                play(this.mediaUrl, this.isHls);
                this.resumeOnFocus = false;
            }
        } else if (this.playing) {
            pause();
            this.resumeOnFocus = true;
        }
    }

    /**
     * stopService runs before releasePlayer because it does nothing once player is null; an active
     * recording is also finished, with false passed to onRecordingFinished.
     */
    public void stop() {
        releaseResources();
        stopService();
        releasePlayer();
        currentUrl = "";
        if (downloadId != 0 && downloadManager.getRecorder(downloadId) != null) {
            downloadManager.getRecorder(downloadId).onRecordingFinished(false);
        }
    }

    /**
     * The player listener is removed before release so no state callbacks reach this object
     * afterwards; with no player, onStop is still sent so Dart sees a stopped state.
     */
    public void releasePlayer() {
        if (this.playerView != null) {
            this.playerView.a(null);
            throw null;
        }
        if (this.player != null) {
            this.player.b(this);
            this.player.a(false);
            this.player.n();
            this.player = null;
        } else {
            sendEvent("audio.onStop", null);
        }
    }

    /**
     * Only acts while a player exists; it also hands true to the player's b method and clears
     * serviceRunning so the next play starts the service again.
     */
    public void stopService() {
        if (this.player != null) {
            Intent svc = new Intent(context, PlayerService.class);
            context.stopService(svc);
            this.player.b(true);
            this.serviceRunning = false;
        }
    }

    /**
     * Stops the position loop and the metadata timer and gives up audio focus; it leaves the
     * player and the service alone.
     */
    public void releaseResources() {
        if (this.progressHandler != null && this.positionUpdater != null)
            this.progressHandler.removeCallbacks(this.positionUpdater);
        this.playing = false;

        if (this.metadataTimer != null) {
            this.metadataTimer.cancel();

            if (this.metadataTask != null) {
                this.metadataTask.cancel();
            }
            this.metadataTimer.purge();
            this.metadataTimer = null;
            this.metadataTask = null;

            // Sending an empty title clears the now-playing text in Dart.
            sendEvent("audio.onNowPlaying", "");
        }

        if (this.audioManager != null) {
            // From Android O on, the stored focus request is abandoned if attachToChannel built
            // one; otherwise focus is abandoned through the listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.focusRequest != null) {
                this.audioManager.abandonAudioFocusRequest(this.focusRequest);
            } else {
                this.audioManager.abandonAudioFocus(this);
            }
        }
    }

    private void stopDownload() {
        // Held here: the recorder may unregister itself from its own thread once it has stopped.
        StreamRecorder recorder = downloadManager.getRecorder(downloadId);
        if (downloadId != 0 && recorder != null) {
            recorder.onRecordingFinished(false);
            recorder.removeListener(this);
            downloadManager.unregisterRecorder(downloadId);
        }
        // Sent even when no recorder was registered, so Dart always leaves the recording state.
        sendEvent("audio.onDownloadStop", null);
    }

    /**
     * Shared with the sleep timer: cancelling here also ends any sleep countdown and resets both
     * counters to 0.
     */
    final void cancelPositionTimer() {
        if (this.positionTimer != null)
            this.positionTimer.cancel();
        this.positionTimer = null;
        this.sleepTimerTask = null;
        sleepCountdown = 0;
        sleepElapsed = 0;
    }

    public void attachToChannel(PluginRegistry.Registrar registrar, MethodChannel channel) {
        // Setup runs on each attach with a new registrar, so a recreated activity gets its own
        // registrar and the current player state.
        if (this.registrar != registrar || AudioPlayerPlugin.channel == null) {
            this.registrar = registrar;
            channel.setMethodCallHandler(this);

            // The application context is kept in a static field so it outlives any one activity;
            // play, the recorders and Preferences all use it.
            context = registrar.context().getApplicationContext();
            if (!this.initialized) {
                this.initialized = true;
                new bz.rxla.audioplayer.services.SubscriptionScheduler().schedule(context);
            }

            // Bound to the main looper, so sendEvent posts channel calls on the platform thread no
            // matter which thread raises the event.
            this.mainHandler = new Handler(context.getMainLooper());
            // Handle resuming existing state on activity restart
            if (player != null) {
                // Replays the player's current state to the newly attached Dart side, using the
                // same event names as the state callback.
                switch (player.p()) {
                case 3:
                    if (player.f()) {
                        sendEvent("audio.onStart", player.m());
                    } else {
                        sendEvent("audio.onPause", player.m());
                    }
                    break;
                case 2:
                    sendEvent("audio.onBuffering", null);
                    break;
                case 1:
                    this.positionMs = 0;
                    sendEvent("audio.onStop", null);
                    sendEvent("audio.onCurrentPosition", this.positionMs);
                    break;
                case 4:
                    sendEvent("audio.onComplete", null);
                    break;
                }
            }
            // Audio focus settings
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setUsage(AudioAttributes.USAGE_GAME);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);

                AudioAttributes audioAttributes = builder.build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The request asks for full gain, accepts delayed gain and sends changes to
                    // this object on a handler bound to the attaching thread.
                    AudioFocusRequest.Builder builderFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
                    builderFocusRequest.setAudioAttributes(audioAttributes);
                    builderFocusRequest.setAcceptsDelayedFocusGain(true);
                    builderFocusRequest.setOnAudioFocusChangeListener(this, new Handler());
                    this.focusRequest = builderFocusRequest.build();
                }
            }
        }
        // Runs on every attach, even one with the same registrar, so this object keeps receiving
        // events from the current recorder and the file registry.
        if (downloadManager.getRecorder(downloadId) != null) {
            downloadManager.getRecorder(downloadId).addListener(this);
        }
        fileManager.addListener(this);
    }

    /**
     * Created eagerly when the class loads; registerWith and getInstance both return this one
     * object.
     */
    private static AudioPlayerPlugin instance = new AudioPlayerPlugin();
    static Context context;
    private static MethodChannel channel;

    /**
     * attachToChannel has to run before the persisted-permission check, because it is what sets
     * the static context.
     */
    public static void registerWith(final PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), "bz.rxla.flutter/audio");

        final AudioPlayerPlugin plugin = AudioPlayerPlugin.getInstance();
        plugin.attachToChannel(registrar, channel);
        channel.setMethodCallHandler(plugin);
        // With no persisted folder permissions, saveToCustomLocation is reset to false so
        // recordings do not target a folder that can no longer be reached.
        if (context.getContentResolver().getPersistedUriPermissions().size() == 0)
            new Preferences(context).putBoolean("saveToCustomLocation", false);
        // On view destroy the handler and the file listener are detached; returning false means
        // the callback does not claim the native view.
        registrar.addViewDestroyListener(new PluginRegistry.ViewDestroyListener() {
            @Override
            public boolean onViewDestroy(FlutterNativeView view) {
                channel.setMethodCallHandler(null);
                fileManager.removeListener(instance);
                plugin.onDestroy();
                return false;
            }
        });
        // Registers FolderPickerListener for activity results; sdRootPermission starts its picker
        // with request code 42.
        registrar.addActivityResultListener(new FolderPickerListener(registrar));

    }

    /**
     * Dispatches on the trimmed method name; each case replies through result exactly once, and
     * unknown names get notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Object value = 1;
        String method = call.method.trim();
        switch (method) {
        case "play":
            {
                // play runs before the station fields are assigned; the first metadata fetch comes
                // 10 s after the timer starts, by which time they are set.
                play(call.argument("url").toString(), Boolean.parseBoolean(call.argument("isHls").toString()));
                this.radioStationId = call.argument("radioStationId").toString();
                this.stationName = call.argument("name").toString();
                this.showName = call.argument("showName").toString();
                this.albumArt = call.argument("albumArt") != null ? call.argument("albumArt").toString() : "";
                result.success(null);
                break;
            }
        case "pause":
            pause();
            result.success(null);
            break;
        case "stop":
            stop();
            result.success(null);
            break;
        case "seek":
            seekTo(call.arguments());
            result.success(null);
            break;
        case "metadataDuration":
            queryRemoteFile(call.arguments());
            result.success(null);
            break;
        case "getState":
            // With no player the reply is 1; state 3 becomes 5 when the player's f method returns
            // true and stays 3 otherwise; any other state is returned as is.
            if (player != null) {
                if (player.p() == 3)
                    value = player.f() ? 5 : 3;
                else
                    value = player.p();
            }

            result.success(value);
            break;
        case "getStreamUrl":
            result.success(mediaUrl);
            break;
        case "getRadioStationId":
            result.success(radioStationId);
            break;
        case "download":
            {
                startDownload(call.argument("url").toString(), call.argument("path").toString(),
                    call.argument("stationName").toString(), call.argument("stationImageUrl").toString());
                result.success(null);
            }
            break;
        case "stopDownload":
            stopDownload();
            result.success(null);
            break;
        case "getDownloadState":
            result.success(getDownloadState());
            break;
        case "getRecordingExtension":
            result.success(RecordingUtil.getFileExtension(context));
            break;
        case "getFilesInProgress":
            result.success(getFilesInProgress());
            break;
        case "getFilesInRecording":
            result.success(getFilesInRecording());
            break;
        case "getFilesInConnecting":
            result.success(getFilesInConnecting());
            break;
        case "scheduleCancel":
            try {
                cancelSchedule(call.arguments().toString());
                result.success(true);
            } catch (Exception exception) {
                result.error("Exception", exception.toString(), null);
            }
            break;
        case "scheduleCancelAll":
            try {
                cancelAllSchedules();
                result.success(true);
            } catch (Exception exception) {
                result.error("Exception", exception.toString(), null);
            }
            break;
        case "runSchedule":
            try {
                scheduleRecording(call.argument("scheduleId").toString(),
                    call.argument("url").toString(),
                    call.argument("imageUrl").toString(),
                    call.argument("path").toString(),
                    call.argument("stationName").toString(),
                    call.argument("futureDateMilliseconds").toString(),
                    call.argument("duration").toString(),
                    call.argument("repeatDays").toString());
                result.success(true);
            } catch (Exception exception) {
                result.error("Exception", exception.toString(), null);
            }
            break;
        case "scheduleSleepTimer":
            // The argument is parsed as an Integer from its string form and passed on as the
            // countdown value.
            startSleepTimer(Integer.valueOf( call.arguments().toString()));
            result.success(null);
            break;
        case "scheduleCancelSleepTimer":
            cancelPositionTimer();
            // A countdown of 0 tells Dart the sleep timer is cleared.
            sendEvent("audio.onSleepTimerCountDown", 0);
            result.success(null);
            break;
        // The preference cases pass key and value straight through to Preferences with the types
        // the channel delivered.
        case "setBool":
            new Preferences(context).putBoolean(call.argument("key"), call.argument("value"));
            result.success(null);
            break;
        case "getBool":
            result.success(new Preferences(context).getBoolean(call.argument("key")));
            break;
        case "setDouble":
            new Preferences(context).putDouble(call.argument("key"), call.argument("value"));
            result.success(null);
            break;
        case "getDouble":
            result.success(new Preferences(context).getDouble(call.argument("key")));
            break;
        case "setInt":
            new Preferences(context).putInt(call.argument("key"), call.argument("value"));
            result.success(null);
            break;
        case "getInt":
            result.success( new Preferences(context).getInt(call.argument("key")));
            break;
        case "setString":
            new Preferences(context).putString(call.argument("key"), call.argument("value"));
            result.success(null);
            break;
        case "getString":
            result.success(new Preferences(context).getString(call.argument("key")));
            break;
        case "getSDCardPath":
            result.success( RecordingUtil.getStoragePath(context, false, true));
            break;
        case "getCustomRecordingPath":
            result.success(RecordingUtil.getStoragePath(context, true, false));
            break;
        case "sdRootPermission":
            {
                // Opens the system folder picker; the result comes back to the activity with
                // request code 42.
                Intent permissionIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                registrar.activity().startActivityForResult(permissionIntent, 42);
                result.success(null);
            }
            break;
        default:
            result.notImplemented();
        }
    }

    /**
     * Maps recorder states to ints: DOWNLOADING 1, PROCESSING 2, COMPLETE 3, CONNECTING 4 and
     * ERROR -1; STOPPED, any other state and a missing recorder all give 0.
     */
    private int getDownloadState() {
        if (downloadManager.getRecorder(downloadId) != null) {
            switch (downloadManager.getRecorder(downloadId).getState()) {
            case DOWNLOADING:
                return 1;
            case PROCESSING:
                return 2;
            case CONNECTING:
                return 4;
            case COMPLETE:
                return 3;
            case ERROR:
                return -1;
            default:
                break;
            }
        }
        return 0;
    }

    public void setNowPlayingListener(NowPlayingListener listener) {
        this.nowPlayingListener = listener;
    }

    /**
     * Clears the listener whatever argument is passed.
     */
    public void clearNowPlayingListener(NowPlayingListener listener) {
        this.nowPlayingListener = null;
    }

    /**
     * The remaining player callbacks only forward to the interface defaults and add no behaviour
     * of their own.
     */
    @Override
    public void a(ca timeline, int reason) {
        d.d.b.b.O.b_2.super.a(timeline, reason);
    }

    @Override
    @Deprecated
    public void a(ca timeline, Object manifest, int reason) {
        d.d.b.b.O.b_2.super.a(timeline, manifest, reason);
    }

    @Override
    public void a(d.d.b.b.i.G trackGroups, d.d.b.b.k.l_2 trackSelections) {
        d.d.b.b.O.b_2.super.a(trackGroups, trackSelections);
    }

    @Override
    public void b(int mode) {
        d.d.b.b.O.b_2.super.b(mode);
    }

    @Override
    public void b(boolean shuffleModeEnabled) {
        d.d.b.b.O.b_2.super.b(shuffleModeEnabled);
    }

    @Override
    public void a() {
        d.d.b.b.O.b_2.super.a();
    }

}
