package app.radio.recorder.listener;

/**
 * Receives the now-playing title of the station.
 */
public interface NowPlayingListener {
    void onNowPlaying(String title);
}
