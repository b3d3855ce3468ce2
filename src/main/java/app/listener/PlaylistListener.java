package app.listener;

import java.util.ArrayList;

/**
 * Callbacks keyed by stream URL for single and batch playlist changes.
 */
public interface PlaylistListener {
    void onSongAdded(String url);
    void onSongRemoved(String url);
    void onSongsRemoved(ArrayList<String> urls);
    void onSongsAdded(ArrayList<String> urls);
    void onSongsReplaced(ArrayList<String> urls);
}
