/*
 * Billing callback for the subscription worker. On a successful connection, it queries
 * subscription purchases and sets proSubscribed if any purchase id is an unlocker product, then
 * completes the worker's future with success. If the stored flag says subscribed but no purchase
 * matched, it first turns off the paid settings and the flag, reschedules downloads, posts a
 * notice and cancels the periodic check. A non-OK setup result fails the future.
 */
package bz.rxla.audioplayer.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import app.recorder.DownloadScheduler;
import app.recorder.DrawableRes;
import app.radio.recorder.Icons;
import app.recorder.StringRes;
import app.recorder.UnlockerProducts;
import app.notification.NotificationChannels;

class SubscriptionCheckListener implements BillingClientStateListener {

    final SubscriptionDailyCheck checker;
    final Context context;

    SubscriptionCheckListener(SubscriptionDailyCheck s, Context c){
        this.checker = s;
        this.context = c;
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if(billingResult.getResponseCode() == 0) {
            Purchase.PurchasesResult result = checker.billingClient.queryPurchases("subs");
            // A null purchase list returns early, before resultFuture is completed.
            if (result.getPurchasesList() == null)
                return;
            for (int i = 0; i < result.getPurchasesList().size(); i++) {
                if (UnlockerProducts.PRODUCT_IDS.contains(result.getPurchasesList().get(i).i()))
                    checker.proSubscribed = true;
            }
            // Both conditions are needed: because isProSubscribed is cleared here and startWork
            // only connects while it is true, the downgrade steps run once, on the first check
            // after the lapse.
            if (!checker.proSubscribed && checker.preferences.getBoolean("isProSubscribed")) {
                checker.preferences.putBooleanNow("saveToCustomLocation", false);
                checker.preferences.putBooleanNow("saveAsMP3", false);
                checker.preferences.putBooleanNow("isProSubscribed", false);
                DownloadScheduler scheduler = DownloadScheduler.getInstance(checker.getApplicationContext());
                // rescheduleAll runs only when more than two schedules are enabled; with two or
                // fewer the schedules are left unchanged.
                if (scheduler.countEnabledSchedules() > 2)
                    scheduler.rescheduleAll();

                checker.notificationManager = NotificationChannels.createChannel(null, checker.getApplicationContext(), "Streadio Subscriptions", "Subscription Update", "",
                            2);
                checker.notificationBuilder = new NotificationCompat.Builder(checker.getApplicationContext(), "Streadio Subscriptions")
                            .c(DrawableRes.ic_notification)
                            .c("Streadio")
                            .b((CharSequence) context.getResources().getString(StringRes.notification_subscription_done))
                            .e(false)
                            .a(true)
                            .a(PendingIntent.getActivity(checker.getApplicationContext(), 0, new Intent(), 0))
                            .setStyle(new NotificationCompat.BigTextStyle().a(context.getResources().getString(StringRes.notification_subscription_done)))
                            .d(1)
                            .setLargeIcon(b.h.a.a_2.a(checker.getApplicationContext(), Icons.ic_launcher_foreground))
                            .b(Build.VERSION.SDK_INT > 21 ? -1 : 0);
                checker.notification = checker.notificationBuilder.build();
                // Posting under the fixed id 2 replaces any earlier notice with the same id.
                checker.notificationManager.notify(2, checker.notification);
                // Cancelling the unique periodic work stops further checks once the downgrade is
                // done.
                SubscriptionScheduler scheduler2 = new SubscriptionScheduler();
                scheduler2.cancel(checker.getApplicationContext());

            }
            checker.resultFuture.b(ListenableWorker.Result.c());
        }
        else
            checker.resultFuture.a(new Exception());
    }
}
