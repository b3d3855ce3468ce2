/*
 * Handles ACTION_AUDIO_BECOMING_NOISY by clearing headsetConnected and deciding whether to pause.
 * On API 23 and up it defers that decision by one second to NoisyDelayedCheck. Older versions
 * check the wired and A2DP state at once and pause a playing stream, setting pendingStart so a
 * later headset connection can resume it.
 */
package app.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

class NoisyReceiver extends BroadcastReceiver {
    final AudioPlayerPlugin player;

    NoisyReceiver(AudioPlayerPlugin player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            player.headsetConnected = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                new Handler().postDelayed(new NoisyDelayedCheck(this), 1000);
            } else {
                // Playback pauses only when neither a wired headset nor A2DP is on.
                if (!player.audioManager.isWiredHeadsetOn() && !player.audioManager.isBluetoothA2dpOn()) {
                    player.headsetConnected = false;
                    // headsetConnected was just cleared, so only playing decides here.
                    if (player.playing && !player.headsetConnected) {
                        player.pause();
                        player.pendingStart = true;
                        player.playing = false;
                    }
                }
            }
        }
    }
}
