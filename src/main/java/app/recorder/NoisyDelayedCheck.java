/*
 * Runs one second after an audio-becoming-noisy broadcast on API 23 and up, and scans the output
 * devices for one of a headset type. If none is found while playing, it pauses and sets
 * pendingStart, so that HeadsetReceiver can resume the stream later.
 */
package app.recorder;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

class NoisyDelayedCheck implements Runnable {
    final NoisyReceiver receiver;

    NoisyDelayedCheck(NoisyReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        AudioDeviceInfo[] devices = receiver.player.audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                receiver.player.headsetConnected = true;
            }
        }
        // If a headset output came back during the delay, playback continues untouched.
        if (receiver.player.playing && !receiver.player.headsetConnected) {
            receiver.player.pause();
            receiver.player.pendingStart = true;
            receiver.player.playing = false;
        }
    }
}
