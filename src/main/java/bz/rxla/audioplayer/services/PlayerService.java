/*
 * Foreground service that keeps a player notification in step with the session's player events and
 * now-playing metadata. onCreate posts a placeholder foreground notification before anything else,
 * then swaps in the player notification and registers both listeners, stopping itself if there is
 * no session or player. Playback-state callbacks start the 200 ms buffering loop in
 * ProgressUpdater and load station artwork through ArtworkLoadTask into a kilobyte-sized LRU
 * cache. PLAYPAUSE and STOP intents toggle or end playback, and onDestroy finishes any downloading
 * recording, unhooks the listeners and cancels the notification.
 */
package bz.rxla.audioplayer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;

import app.recorder.AudioPlayerPlugin;
import app.recorder.DrawableRes;
import app.radio.recorder.Icons;
import app.recorder.RecorderHolder;
import app.recorder.StringRes;
import app.radio.recorder.listener.NowPlayingListener;
import app.notification.PlayerNotification;
import app.recorder2.StreamRecorder;

import d.d.b.b.N;
import d.d.b.b.O;
import d.d.b.b.ca;
import d.d.b.b.i.G;
import d.d.b.b.i.H;
import d.d.b.b.k.l_2;
import d.d.b.b.w;

import java.io.InputStream;
import java.net.URL;

/**
 * Callbacks from O.b_2 that this service has no use for are either empty or pass to the
 * interface's default implementation.
 */
public class PlayerService extends Service implements O.b_2, NowPlayingListener{

    final String serviceName = "AudioPlayer Service";
    final String logTag = "PlayerService";

    private RecorderHolder recorderHolder;

    private boolean tickPending = false;
    /**
     * True while the buffering loop should keep reposting itself; every playback-state change
     * clears it before deciding again.
     */
    boolean progressRunning = false;
    /**
     * Once set, the next playback-state callback stops the service and ProgressUpdater stops
     * posting; nothing in this class resets it.
     */
    boolean stopRequested = false;
    private long elapsedMillis = 0;
    /**
     * Static, so ProgressUpdater and this service read the same session and notification helper
     * through the service reference.
     */
    static AudioPlayerPlugin session;
    /**
     * The cache budget is one eighth of the maximum heap in kilobytes: a 256 MB heap gives 262144
     * KB and a 32768 KB cache.
     */
    final int maxCacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxCacheKb / 8;
    private LruCache<String, Bitmap> bitmapCache = new BitmapCache(this, cacheSize);

    private Context context;
    /**
     * Bound to the looper of the thread that constructs the service, which for a service is the
     * main thread; ProgressUpdater reposts itself through it.
     */
    final Handler handler = new Handler();
    static PlayerNotification notificationHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service is driven only through start intents handled in
        // onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        // 1) Always post a foreground notification FIRST:
        this.context = this;
        try{
            // On Android 8.0 and later, a notification can only be posted to a channel that
            // already exists, so the channel is created before the builder uses its id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chan = new NotificationChannel("StreadioPlayer",
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(chan);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "StreadioPlayer");
            builder.c(DrawableRes.ic_notification)
                    .c("Streadio")
                    .b((CharSequence) "")
                    .setLargeIcon(b.h.a.a_2.a(context, Icons.ic_launcher_foreground))
                    .d(Notification.PRIORITY_HIGH)
                    .b(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ? Color.TRANSPARENT : Color.WHITE);
            // Errors are swallowed so that the second startForeground below can still take over
            // the same notification id 1.
            startForeground(1, builder.build());
        }catch(Exception e){
            // do not stop
        }

        // 2) Now do your heavy initialization (getting session, notification helper, etc.):
        try {
            session = AudioPlayerPlugin.getInstance();
            notificationHelper = new PlayerNotification(getApplicationContext());

            // Now call startForeground with a valid player notification so the system
            // knows exactly what to show in that slot.
            startForeground(1, notificationHelper.notification);

            if (session != null && session.player != null) {
                // Show initial "connecting..." message
                notificationHelper.updateMetadata(session.stationName, getResources().getString(StringRes.notification_recording_connecting));

                // Hook up listeners
                session.player.a(this); // player events
                session.setNowPlayingListener(this);   // NowPlayingListener
            } else {
                // If you don't have a valid session, stop the service immediately
                stopForeground(true);
                stopSelf();
            }

            // Initialize the download/recorder manager
            recorderHolder = RecorderHolder.getInstance();

        } catch (Exception e) {
            // If anything goes wrong, remove the foreground notification and stop.
            stopForeground(true);
            stopSelf();
        }

        // super.onCreate runs last, after any stopSelf call; stopSelf only requests a stop, so the
        // rest of onCreate still finishes.
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (recorderHolder != null) {
            // A recording still downloading when the service ends is finished with false and
            // cleared from the holder; recordings in other states are left as they are.
            StreamRecorder currentDownload = recorderHolder.getRecorder();
            if (currentDownload != null
                    && currentDownload.getState() == StreamRecorder.State.DOWNLOADING) {
                currentDownload.onRecordingFinished(false);
                recorderHolder.setRecorder(null);
            }
        }

        progressRunning = false;
        if (session != null)
            session.clearNowPlayingListener(this);
        if (session != null && session.player != null)
            session.player.b(this);
        if(notificationHelper != null)
            notificationHelper.cancel();
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with no action or an empty action are ignored, and START_NOT_STICKY keeps the
        // system from recreating the service after it is killed.
        if (intent != null && intent.getAction() != null && !intent.getAction().isEmpty()) {
            switch (intent.getAction()) {
                case "PLAYPAUSE":
                    // playback state 3 = ready
                    if (session != null && session.player != null && session.player.p() == 3 && session.player.f()) {
                        session.pause();
                    } else if (session != null) {
                        session.play(session.mediaUrl, session.isHls);
                    }
                    break;
                case "STOP":
                    // Setting the flag before stopping makes any later playback-state callback
                    // stop the service instead of updating the notification.
                    stopRequested = true;
                    if(session != null)
                        session.stop();
                    try {
                        stopSelf();
                    }catch(NullPointerException n){}
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void a(boolean isLoading) {

    }

    @Override
    public void b(int repeatMode) {
        O.b_2.super.b(repeatMode);
    }

    @Override
    public void b(boolean shuffleModeEnabled) {
        O.b_2.super.b(shuffleModeEnabled);
    }

    @Override
    public void c(int reason) {

    }

    @Override
    public void a() {

    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // The loop is switched off on every state change and back on only for buffering, so
        // buffering is the only state that keeps ProgressUpdater reposting.
        progressRunning = false;
        if(stopRequested){
            stopForeground(true);
            stopSelf();
            return;
        }
        switch (playbackState) {
            case 1: // idle
                // Idle while session.player.f() returns false only marks a stop request; the
                // service stops at the next state callback.
                if(session != null && session.player != null && !session.player.f()){
                    stopRequested = true;
                }
                break;
            case 2: // buffering
                if (session != null && session.player != null && notificationHelper != null) {
                    progressRunning = true;
                    notificationHelper.updatePlayState(true);
                    // The same progressRunnable instance is posted here and reposts itself every
                    // 200 ms while progressRunning stays true.
                    handler.postDelayed(progressRunnable, 200);
                }
                break;
            case 3: // ready
                if(notificationHelper != null) {
                    if (playWhenReady) {

                        if(tickPending){
                            elapsedMillis+=1000;
                            if(session != null && session.player != null)
                                session.player.a(elapsedMillis);
                            tickPending = false;
                        }

                        notificationHelper.updatePlayState(false);
                    } else {
                        notificationHelper.updatePlayState(true);
                    }
                    if(session != null && session.player != null)
                        notificationHelper.updateMetadata(session.stationName, session.showName);
                }
                // Artwork loads on every ready callback; if session is null, the line below throws
                // and the catch shows the notification icon instead.
                try {
                    ArtworkLoadTask task = new ArtworkLoadTask();
                    task.execute(session.albumArt);
                } catch (Exception e) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.ic_notification);
                    if(notificationHelper != null)
                        notificationHelper.setArtwork(bitmap);
                }
                break;
            case 4: // ended
                // The ended state both marks a stop and stops the service at once.
                stopRequested = true;
                stopSelf();
                break;
        }
    }

    @Override
    public void a(G trackGroupArray, l_2 trackSelectionArray) {

    }

    @Override
    public void a(w error) {
        // The service stops only when error.a is 0 and error.a() is an instance of H; all other
        // errors leave it running.
        if(session != null && session.player != null && error.a == 0 && error.a() instanceof H){
            stopSelf();
        }
    }

    @Override
    public void a(N playbackParameters) {
    }

    @Override
    public void a(ca timeline, int reason) {

    }

    @Override
    @Deprecated
    public void a(ca timeline, Object manifest, int reason) {
        O.b_2.super.a(timeline, manifest, reason);
    }

    @Override
    public void onNowPlaying(String metadata) {
        // Without a player the metadata is dropped, so the notification keeps its last text.
        if(session == null || session.player  == null)
            return;
        if(notificationHelper != null)
            notificationHelper.updateMetadata(session.stationName, metadata);
    }

    private final Runnable progressRunnable = new ProgressUpdater(this);

    /**
     * Loads station artwork off the main thread and hands it to the notification. Results are
     * cached under session.radioStationId, not under the URL passed in.
     */
    class ArtworkLoadTask extends
            AsyncTask<String, Void, Bitmap> {

        public Bitmap loadFromCache(
                String key) {
            return bitmapCache.get(key);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp;
            try {
                // The key comes from session.radioStationId when the task runs; a cache hit skips
                // all network and file access.
                bmp = loadFromCache(session.radioStationId);
                if (bmp == null) {
                    // Load artwork if not in cache
                    if (params[0].contains("http"))
                        try (InputStream in = new URL(params[0]).openConnection().getInputStream()) {
                            bmp = BitmapFactory.decodeStream(in);
                        }
                    else
                        bmp = BitmapFactory.decodeFile(params[0]);

                    // A failed decode returns null, and LruCache.put rejects null values by
                    // throwing, so that case ends in the catch below with the fallback icon.
                    cacheBitmap(session.radioStationId, bmp);
                }
            } catch (Exception e) {
                // Any failure, including a missing session or an empty params array, falls back to
                // the bundled notification icon.
                bmp = BitmapFactory.decodeResource(context.getResources(), DrawableRes.ic_notification);
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the artwork reaches the notification
            // there.
            if(notificationHelper != null)
                notificationHelper.setArtwork(result);
        }

        /**
         * The first bitmap stored under a key is kept; later bitmaps for the same key are
         * discarded rather than replacing it.
         */
        public void cacheBitmap(String key, Bitmap bitmap) {
            // Check if image is already in cache, if not, insert it
            if(loadFromCache(key) == null)
                bitmapCache.put(key, bitmap);
        }

    }

}
