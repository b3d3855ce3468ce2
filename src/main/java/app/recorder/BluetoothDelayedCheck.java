/*
 * Rechecks the audio outputs one second after a Bluetooth ACL connection, which HeadsetReceiver
 * posts here. If an output of a headset type is now present, playback was paused by noise and a
 * start is pending, it restarts the stored stream.
 */
package app.recorder;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

class BluetoothDelayedCheck implements Runnable {
    final HeadsetReceiver receiver;

    BluetoothDelayedCheck(HeadsetReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        // HeadsetReceiver cleared headsetConnected before posting this, so the loop below can only
        // set it back to true and never clears it.
        AudioDeviceInfo[] devices = receiver.player.audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // Any wired, A2DP or USB headset output sets headsetConnected.
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                receiver.player.headsetConnected = true;
            }
        }
        // When playback was not paused by noise, this run only sets pausedByNoise to true. A later
        // check that finds pendingStart set is what restarts the stream.
        if (receiver.player.pausedByNoise) {
            if (receiver.player.headsetConnected && receiver.player.pendingStart) {
                receiver.player.play(receiver.player.mediaUrl, receiver.player.isHls);
                receiver.player.pendingStart = false;
                receiver.player.playing = true;
            }
        } else {
            receiver.player.pausedByNoise = true;
        }
    }
}
