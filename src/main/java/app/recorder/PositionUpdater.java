package app.recorder;

/**
 * Reschedules itself every 200 ms. titleIndex always advances by 200 per tick.
 */
class PositionUpdater implements Runnable {
    final AudioPlayerPlugin player;

    PositionUpdater(AudioPlayerPlugin player) {
        this.player = player;
    }

    @Override
    public void run() {
        try {
            if (player.player.p() != 3 && player.player.f()) {
                player.progressHandler.removeCallbacks(player.positionUpdater);
            }
            if (player.player.p() == 3 && player.player.f()) {
                // positionMs advances only when p() is 3 and f() is true.
                player.positionMs += 200;
            }
            player.titleIndex += 200;

            // For HLS or durations under 1000 ms, the counted positionMs is reported.
            if (player.isHls || player.duration < 1000) {
                player.duration = player.positionMs;
            } else {
                player.duration =  player.player.getCurrentPosition();
            }

            if (player.duration < 1000) {
                player.duration =  player.positionMs;
            }

            player.sendEvent("audio.onCurrentPosition", player.duration);
            player.sendEvent("audio.onBufferedPosition", player.player.l());
            player.progressHandler.postDelayed(this, 200);
        } catch (Exception e) {
        }
    }
}
