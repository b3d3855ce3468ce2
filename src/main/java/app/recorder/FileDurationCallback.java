/*
 * Forwards each duration it receives to the plugin as an audio.onFileDuration event.
 */
package app.recorder;

class FileDurationCallback implements StreamCallback {
    final AudioPlayerPlugin player;

    FileDurationCallback(AudioPlayerPlugin player) {
        this.player = player;
    }

    @Override
    public void accept(final int duration) {
        player.sendEvent("audio.onFileDuration", duration);
    }
}
