/*
 * Plays files and locally served streams through the audio channel with AppRunner and checks the
 * events, the player service, the notification under id 1 and the state answers that follow.
 * Several tests also call app objects directly, such as the now-playing fetcher, the sleep timer
 * task, the focus listener and notification actions, on the test thread and then wait for the
 * events they cause. The indexOf helper searches all events from the start, while waitFor moves
 * forward from its cursor, so the two can be mixed.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radio.cue.radiorecord.TestMedia.play;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.notification.RecorderNotification;

import bz.rxla.audioplayer.services.PlayerService;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import radio.cue.radiorecord.AppRunner;
import radio.cue.radiorecord.MainActivity;
import radio.cue.radiorecord.TestMedia;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static NotificationManager manager() {
        return (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification playerNotification() {
        // The player notification is read by id 1; null means none is posted.
        return shadowOf(manager()).getNotification(1);
    }

    private static String text(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        // null when the notification has no such extra.
        return value == null ? null : value.toString();
    }

    private static int indexOf(AppRunner app, String method) {
        // Ignores waitFor's cursor and gives the first occurrence, or -1 if the method never
        // arrived.
        for (int i = 0; i < app.events.size(); i++)
            if (app.events.get(i)[1].equals(method))
                return i;
        return -1;
    }

    /** The app, playing a tone of 20 s. */
    private static AppRunner playing() throws Exception {
        AppRunner app = AppRunner.launch(null, false);
        app.audio("play", play(TestMedia.tone(20).getPath(), ""));
        // This consumes onStart, so later waits in a test look only at events after it.
        assertNotNull(app.waitFor("audio.onStart", 5000));
        return app;
    }

    @Test
    public void playStreamsWithEventsServiceNotificationAndArtwork() throws Exception {
        String stream = TestMedia.serve("/live", "audio/mpeg", TestMedia.tone(3));
        // A real PNG from the app's resources, so the artwork download receives valid image data.
        String art = TestMedia.serve("/art.png", 200, "image/png",
                Files.readAllBytes(new File("src/main/res/mipmap/ic_launcher_foreground.png").toPath()));
        AppRunner app = AppRunner.launch(null, false);
        app.audio("play", play(stream, art));
        assertNotNull(app.waitFor("audio.onStart", 5000));
        app.pass(1000);
        // onBuffering must arrive before onStart.
        assertTrue(indexOf(app, "audio.onBuffering") < indexOf(app, "audio.onStart"));
        assertTrue(indexOf(app, "audio.onCurrentPosition") >= 0);
        assertTrue(indexOf(app, "audio.onBufferPercentage") >= 0);
        assertTrue(app.services.containsKey(PlayerService.class));
        assertEquals("Jazz FM", text(playerNotification(), Notification.EXTRA_TITLE));
        assertEquals("Late Show", text(playerNotification(), Notification.EXTRA_TEXT));
        // The artwork was requested exactly once.
        assertEquals(1, TestMedia.hits.get("/art.png").get());
        // getState answers 5 while the stream plays.
        assertEquals(5, app.audio("getState", null));
        assertEquals(stream, app.audio("getStreamUrl", null));
        // The station id comes back from the play arguments that TestMedia.play built.
        assertEquals("s42", app.audio("getRadioStationId", null));
    }

    @Test
    public void aSignatureRecordingPlaysWithTheDurationOfItsAudio() throws Exception {
        File mp3 = TestMedia.tone(4);
        File cra = TestMedia.signed(mp3);
        AppRunner app = AppRunner.launch(null, false);
        app.audio("play", play(mp3.getPath(), ""));
        // The onStart argument is the duration, and the signed copy must report the same value.
        Object plain = app.waitFor("audio.onStart", 5000);
        app.audio("stop", null);
        app.audio("play", play(cra.getPath(), ""));
        assertEquals(plain, app.waitFor("audio.onStart", 5000));
        // The expected duration is the file length divided by 16; a 64000-byte tone, for example,
        // gives 4000.
        assertEquals(mp3.length() / 16, plain);
    }

    @Test
    public void aMissingStreamIsRetriedAndAFileThatIsNotAudioStops() throws Exception {
        String missing = TestMedia.serve("/gone", 404, "text/plain", new byte[0]);
        AppRunner app = AppRunner.launch(null, false);
        app.audio("play", play(missing, ""));
        app.pass(2000);
        // At least two requests in 2 s show that the missing stream was retried, and no onError
        // was sent for it.
        assertTrue(TestMedia.hits.get("/gone").get() >= 2);
        assertEquals(-1, indexOf(app, "audio.onError"));

        File text = File.createTempFile("notes", ".mp3");
        Files.write(text.toPath(), "no audio here".getBytes());
        app.audio("stop", null);
        // Consuming this onStop keeps it from satisfying the wait for the stop caused by the text
        // file.
        app.waitFor("audio.onStop", 1000);
        app.audio("play", play(text.getPath(), ""));
        assertNotNull(app.waitFor("audio.onStop", 5000));
        // onError arrives after that onStop, so its wait starts from the cursor the onStop left.
        assertNotNull(app.waitFor("audio.onError", 100));
    }

    @Test
    public void pauseResumeSeekAndStop() throws Exception {
        AppRunner app = AppRunner.launch(null, false);
        String file = TestMedia.tone(20).getPath();
        app.audio("play", play(file, ""));
        assertNotNull(app.waitFor("audio.onStart", 5000));
        app.audio("pause", null);
        assertNotNull(app.waitFor("audio.onPause", 1000));
        // getState answers 3 while paused.
        assertEquals(3, app.audio("getState", null));
        app.audio("play", play(file, ""));
        assertNotNull(app.waitFor("audio.onStart", 1000));
        app.audio("seek", 12.7);
        // A seek of 12.7 s is reported as 12700 ms, boxed as a Long.
        assertEquals(12700L, app.waitFor("audio.onCurrentPosition", 1000));
        app.audio("stop", null);
        assertNotNull(app.waitFor("audio.onStop", 1000));
        // The pass lets step destroy the stopped service before the map is checked.
        app.pass(500);
        assertFalse(app.services.containsKey(PlayerService.class));
        assertEquals(1, app.audio("getState", null));
    }

    @Test
    public void nowPlayingTitlesReachTheDartSideAndTheNotification() throws Exception {
        String feed = TestMedia.serve("/feed", 200, "application/json", "{\"Header\":{\"Subtitle\":\"Blue in Green\"}}".getBytes());
        AppRunner app = playing();
        app.pass(500);
        // The fetch runs directly on the test thread with the feed URL; the feed's Header.Subtitle
        // becomes the title.
        AudioPlayerPlugin.getInstance().new NowPlayingFetcher().doInBackground(feed);
        assertEquals("Blue in Green", app.waitFor("audio.onNowPlaying", 1000));
        assertEquals("Blue in Green", text(playerNotification(), Notification.EXTRA_TEXT));
    }

    @Test
    public void aTitleFetchedWhileNotPlayingWaitsForThePosition() throws Exception {
        String feed = TestMedia.serve("/feed2", 200, "application/json", "{\"Header\":{\"Subtitle\":\"So What\"}}".getBytes());
        AppRunner app = playing();
        AudioPlayerPlugin plugin = AudioPlayerPlugin.getInstance();
        app.audio("pause", null);
        app.pass(1000);
        plugin.new NowPlayingFetcher().doInBackground(feed);
        app.pass(200);
        // A fetch while paused produces no onNowPlaying event.
        assertEquals(-1, indexOf(app, "audio.onNowPlaying"));
        app.audio("play", play(plugin.mediaUrl, ""));
        // Playback resumes with the plugin's own media URL and runs long enough for the position
        // to move on before the second fetch.
        app.pass(1500);
        plugin.new NowPlayingFetcher().doInBackground(feed);
        assertEquals("So What", app.waitFor("audio.onNowPlaying", 1000));
    }

    @Test
    public void sleepTimerCountsDownAndCancelSendsZero() throws Exception {
        AppRunner app = playing();
        // Slot 1 is already true with no time passed, so the call is answered during send.
        assertEquals(true, app.call("bz.rxla.flutter/audio", "scheduleSleepTimer", 1)[1]);
        // An argument of 1 yields a countdown of 59 first, then 58.
        assertEquals(59, app.waitFor("audio.onSleepTimerCountDown", 2000));
        assertEquals(58, app.waitFor("audio.onSleepTimerCountDown", 2000));
        assertEquals(true, app.call("bz.rxla.flutter/audio", "scheduleCancelSleepTimer", null)[1]);
        assertEquals(0, app.waitFor("audio.onSleepTimerCountDown", 500));
        // No further countdown event in the next 1.5 s shows that the timer stopped.
        assertEquals(null, app.waitFor("audio.onSleepTimerCountDown", 1500));
    }

    @Test
    public void theSleepTimerStopsPlaybackAtItsEnd() throws Exception {
        AppRunner app = playing();
        AudioPlayerPlugin plugin = AudioPlayerPlugin.getInstance();
        // Puts the timer one tick from its end: the first run reports 0 and the second stops
        // playback.
        plugin.sleepCountdown = 1;
        plugin.sleepElapsed = 59;
        SleepTimerTask task = new SleepTimerTask(plugin);
        task.run();
        assertEquals(0, app.waitFor("audio.onSleepTimerCountDown", 500));
        task.run();
        assertNotNull(app.waitFor("audio.onStop", 1000));
        assertEquals(1, app.audio("getState", null));
    }

    @Test
    public void focusLossPausesAndGainResumes() throws Exception {
        AppRunner app = playing();
        AudioManager audio = (AudioManager) AppRunner.app().getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the app's last audio focus request.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertNotNull(app.waitFor("audio.onPause", 1000));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNotNull(app.waitFor("audio.onStart", 1000));
    }

    @Test
    public void unpluggedHeadphonesPauseAndReconnectedOnesResume() throws Exception {
        AppRunner app = playing();
        AudioManager audio = (AudioManager) AppRunner.app().getSystemService(Context.AUDIO_SERVICE);
        // The headset state that Android hands a new receiver first.
        AppRunner.app().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        // The noisy broadcast pauses playback.
        AppRunner.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertNotNull(app.waitFor("audio.onPause", 2000));
        // With the wired headset marked as on, the next plug broadcast resumes playback.
        audio.setWiredHeadsetOn(true);
        AppRunner.app().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        assertNotNull(app.waitFor("audio.onStart", 1000));
    }

    @Test
    public void notificationActionsPauseResumeAndStop() throws Exception {
        AppRunner app = playing();
        // Gives the notification time to be posted before its actions are read.
        app.pass(300);
        // While playing, the first action pauses; its title then reads "Play" and the same action
        // resumes.
        playerNotification().actions[0].actionIntent.send();
        assertNotNull(app.waitFor("audio.onPause", 1000));
        app.pass(300);
        assertEquals("Play", playerNotification().actions[0].title.toString());
        playerNotification().actions[0].actionIntent.send();
        assertNotNull(app.waitFor("audio.onStart", 1000));
        new RecorderNotification(AppRunner.app(), 5).show("Jazz FM", false, "/Recordings/Jazz FM.cra");
        // A recorder notification shown under id 5 does not put a recordUri into the player
        // notification's content intent.
        assertNull(shadowOf(playerNotification().contentIntent).getSavedIntent().getStringExtra("recordUri"));
        app.pass(300);
        playerNotification().actions[1].actionIntent.send();
        assertNotNull(app.waitFor("audio.onStop", 1000));
        app.pass(500);
        assertFalse(app.services.containsKey(PlayerService.class));
        // After the stop, the player notification is gone while the recorder notification remains.
        assertNull(playerNotification());
        assertNotNull(shadowOf(manager()).getNotification(5));
    }

    @Test
    public void aDestroyedPlayerServiceNoLongerPostsTheNotification() throws Exception {
        AppRunner app = playing();
        app.pass(300);
        // Destroys the service directly, without going through step; its notification disappears
        // with it.
        app.services.remove(PlayerService.class).destroy();
        assertNull(playerNotification());
        app.audio("pause", null);
        assertNotNull(app.waitFor("audio.onPause", 1000));
        app.pass(300);
        // A later pause does not post the notification again.
        assertNull(playerNotification());
    }

    @Test
    public void anActivityCreatedAgainGetsThePlayerStateAndOpensThePicker() throws Exception {
        AppRunner app = playing();
        // A second activity; its listener is set before create, so events the app sends to the new
        // view are heard.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class);
        List<String> heard = new ArrayList<>();
        again.get().getFlutterView().setDartListener((channel, method, arguments) -> heard.add(method));
        again.create();
        app.pass(100);
        assertTrue(heard.contains("audio.onStart"));
        again.get().getFlutterView().send("bz.rxla.flutter/audio", "sdRootPermission", null, new MethodChannel.Result() {
            public void success(Object result) {}
            public void error(String code, String message, Object details) {}
            public void notImplemented() {}
        });
        // The picker request comes from the newer activity.
        assertEquals(42, shadowOf(again.get()).getNextStartedActivityForResult().requestCode);
    }
}
