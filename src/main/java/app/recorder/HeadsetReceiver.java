/*
 * Reacts to headset broadcasts by clearing headsetConnected and then checking the outputs again.
 * On API 23 and up, an ACL connection defers that check by one second to BluetoothDelayedCheck.
 * Any other action checks the wired and A2DP state at once and restarts a pending stream that was
 * paused by noise.
 */
package app.recorder;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

class HeadsetReceiver extends BroadcastReceiver {
    final AudioPlayerPlugin player;

    HeadsetReceiver(AudioPlayerPlugin player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // On the deferred path this stays false for the one-second delay, until
        // BluetoothDelayedCheck scans the devices.
        player.headsetConnected = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            new Handler().postDelayed(new BluetoothDelayedCheck(this), 1000);
        } else {
            player.headsetConnected = player.audioManager.isWiredHeadsetOn() || player.audioManager.isBluetoothA2dpOn();
            // A restart needs three things: a pause caused by noise, a connected headset and
            // pendingStart set, which NoisyReceiver or NoisyDelayedCheck set when they paused.
            if (player.pausedByNoise) {
                if (player.headsetConnected && player.pendingStart) {
                    player.play(player.mediaUrl, player.isHls);
                    player.pendingStart = false;
                    player.playing = true;
                }
            } else {
                player.pausedByNoise = true;
            }
        }
    }
}
