/*
 * Runs every 200 ms on progressHandler to advance a counted position and send the current and
 * buffered position events. positionMs grows by 200 on each tick where p() returns 3 and f() is
 * true, and titleIndex grows by 200 on every tick.
 */
package app.recorder;

class PositionUpdater implements Runnable {
    final AudioPlayerPlugin player;

    PositionUpdater(AudioPlayerPlugin player) {
        this.player = player;
    }

    @Override
    public void run() {
        try {
            // When p() is not 3 and f() is true, posted positionUpdater callbacks are removed.
            // This run still posts itself again at the end.
            if (player.player.p() != 3 && player.player.f()) {
                player.progressHandler.removeCallbacks(player.positionUpdater);
            }
            if (player.player.p() == 3 && player.player.f()) {
                player.positionMs += 200;
            }
            player.titleIndex += 200;

            // For HLS or positions under 1000 ms, the counted positionMs is reported.
            if (player.isHls || player.reportedPosition < 1000) {
                player.reportedPosition = player.positionMs;
            } else {
                player.reportedPosition =  player.player.getCurrentPosition();
            }

            // Example: a getCurrentPosition() of 500 is replaced by positionMs, so any reported
            // value under 1000 comes from the counter.
            if (player.reportedPosition < 1000) {
                player.reportedPosition =  player.positionMs;
            }

            // Any exception, for example when player.player is null, lands in the empty catch
            // before the repost, which ends the loop.
            player.sendEvent("audio.onCurrentPosition", player.reportedPosition);
            player.sendEvent("audio.onBufferedPosition", player.player.l());
            player.progressHandler.postDelayed(this, 200);
        } catch (Exception e) {
        }
    }
}
