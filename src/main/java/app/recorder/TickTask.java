/*
 * Calls fetchNowPlaying on the plugin each time its timer fires, on the timer's thread.
 */
package app.recorder;

import java.util.TimerTask;

class TickTask extends TimerTask {
    final AudioPlayerPlugin player;

    TickTask(AudioPlayerPlugin player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.fetchNowPlaying();
    }
}
