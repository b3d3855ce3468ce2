/*
 * Drives a sleep timer. Each run adds one to sleepElapsed and sends the remaining count. Once
 * sleepElapsed / 60 reaches sleepCountdown, it posts stop() to the main looper and cancels the
 * position timer.
 */
package app.recorder;

import android.os.Handler;

import java.util.TimerTask;

class SleepTimerTask extends TimerTask {
    final AudioPlayerPlugin player;

    SleepTimerTask(AudioPlayerPlugin player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Integer division: with a sleepCountdown of 2, stop is posted once sleepElapsed reaches
        // 120.
        if ((player.sleepElapsed / 60) >= player.sleepCountdown) {
            player.runnable = () -> player.stop();

            // The handler is created on the main looper once and then reused, so stop() runs there
            // and not on the timer thread.
            if (player.handler == null) {
                player.handler = new Handler(AudioPlayerPlugin.context.getMainLooper());
            }
            player.handler.post(player.runnable);
            player.cancelPositionTimer();
        } else {
            player.sleepElapsed += 1;
            // Example: with a sleepCountdown of 5, sleepElapsed goes from 119 to 120 and 5*60 -
            // 120 = 180 is sent.
            player.sendEvent("audio.onSleepTimerCountDown", player.sleepCountdown * 60 - player.sleepElapsed);
        }
    }
}
