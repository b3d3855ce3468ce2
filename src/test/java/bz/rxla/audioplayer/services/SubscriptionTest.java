/*
 * Checks the subscription check that runs after launch. A user flagged as pro with no purchase on
 * record loses the pro flag, both paid options and every schedule row, and gets notification 2. A
 * user who is not flagged as pro, or who has a matching purchase, keeps every setting and gets no
 * notification.
 */
package bz.rxla.audioplayer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;

import app.recorder.Preferences;
import app.recorder.StringRes;

import com.android.billingclient.api.c_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radio.cue.radiorecord.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * The pro flag and both paid options are stored before launch, so the check finds them already
     * set.
     */
    static Preferences proUser() {
        Preferences preferences = new Preferences(AppRunner.app());
        preferences.putBooleanNow("isProSubscribed", true);
        preferences.putBooleanNow("saveAsMP3", true);
        preferences.putBooleanNow("saveToCustomLocation", true);
        return preferences;
    }

    @Test
    public void aLapsedProUserLosesThePaidOptionsAndTheSchedules() {
        Preferences preferences = proUser();
        long start = System.currentTimeMillis() + 3600000;
        // The rows go in before launch so the check finds them when it revokes the schedules.
        for (int id = 30; id < 33; id++)
            ScheduleTest.insert(id, "http://127.0.0.1:1/s", start, 30, "");
        AppRunner app = AppRunner.launch(null, false);
        // This waits for the asynchronous check to finish.
        app.pass(2000);
        assertEquals(false, preferences.getBoolean("isProSubscribed"));
        assertEquals(false, preferences.getBoolean("saveAsMP3"));
        assertEquals(false, preferences.getBoolean("saveToCustomLocation"));
        assertEquals(AppRunner.app().getString(StringRes.notification_subscription_done),
                ScheduleTest.text(ScheduleTest.notification(2), Notification.EXTRA_TEXT));
        for (int id = 30; id < 33; id++)
            assertEquals(0, ScheduleTest.row(id)[0]);
    }

    @Test
    public void aNonProOrSubscribedUserIsLeftAlone() {
        Preferences preferences = proUser();
        // Without the pro flag there is nothing to revoke, so the paid options stay on.
        preferences.putBooleanNow("isProSubscribed", false);
        AppRunner app = AppRunner.launch(null, false);
        app.pass(2000);
        assertEquals(true, preferences.getBoolean("saveAsMP3"));
        assertNull(ScheduleTest.notification(2));

        preferences.putBooleanNow("isProSubscribed", true);
        // A purchase of the annual product is recorded through c_2, and then the check is run
        // again directly through SubscriptionScheduler.
        c_2.addPurchase("radio.unlocker_features_annual");
        new SubscriptionScheduler().schedule(AppRunner.app());
        app.pass(2000);
        assertEquals(true, preferences.getBoolean("isProSubscribed"));
        assertEquals(true, preferences.getBoolean("saveAsMP3"));
        assertNull(ScheduleTest.notification(2));
    }
}
