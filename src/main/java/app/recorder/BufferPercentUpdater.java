/*
 * Sends the buffered amount as a percentage of bufferForPlaybackMs. It posts itself again every
 * 200 ms for as long as buffering stays true.
 */
package app.recorder;

class BufferPercentUpdater implements Runnable {
    final AudioPlayerPlugin player;

    BufferPercentUpdater(AudioPlayerPlugin player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Example: l() of 1500 with bufferForPlaybackMs of 3000 gives 50. Without a player the
        // value is 0.
        int buffered = (player.player != null) ? (int) ((double) player.player.l() / player.bufferForPlaybackMs * 100.0) : 0;

        // A value of 100 or more is capped at 100, or reset to 0 when p() returns 2.
        if (buffered >= 100) {
            buffered = (player.player.p() == 2) ? 0 : 100;
        }

        player.sendEvent("audio.onBufferPercentage", buffered);

        if (player.buffering) {
            player.bufferingHandler.postDelayed(this, 200);
        }
    }
}
