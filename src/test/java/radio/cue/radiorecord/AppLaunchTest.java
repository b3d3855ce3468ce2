/*
 * Launches the app and checks that the audio plugin and "app.channel" both answer. "getUri"
 * returns the recordUri extra of the launching intent on its first call and an empty string after
 * that.
 */
package radio.cue.radiorecord;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launchRegistersThePluginAndBothChannelsAnswer() {
        AppRunner app = AppRunner.launch(null, false);
        // A fresh launch reports a state of 1.
        assertEquals(1, app.audio("getState", null));
        // call returns an array, and its first element holds the reply.
        assertEquals("", app.call("app.channel", "getUri", null)[0]);
    }

    @Test
    public void getUriHandsOutTheRecordingThatStartedTheAppOnce() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("recordUri", "/sdcard/Recordings/show.cra");
        AppRunner app = AppRunner.launch(intent, false);
        assertEquals("/sdcard/Recordings/show.cra", app.call("app.channel", "getUri", null)[0]);
        // The second call gets an empty string because the URI is handed out only once.
        assertEquals("", app.call("app.channel", "getUri", null)[0]);
    }
}
