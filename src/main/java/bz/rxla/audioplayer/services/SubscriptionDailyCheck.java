/*
 * WorkManager worker that checks subscription status. startWork returns a future at once and, only
 * when the isProSubscribed preference is true, opens a billing connection whose listener completes
 * that future later. Without the flag the future succeeds immediately, and an exception during
 * setup fails it.
 */
package bz.rxla.audioplayer.services;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import app.recorder.Preferences;

import java.util.List;

public class SubscriptionDailyCheck extends ListenableWorker implements PurchasesUpdatedListener {

    BillingClient billingClient;
    /**
     * Set only by SubscriptionCheckListener and only ever to true, starting false in each new
     * worker object.
     */
    boolean proSubscribed;

    NotificationManagerCompat notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Notification notification;

    Preferences preferences;

    /**
     * Completed by startWork on the no-flag and error paths, and otherwise by
     * SubscriptionCheckListener.
     */
    b.f.a.d_2<ListenableWorker.Result> resultFuture;

    private final String channelId = "Streadio Subscriptions";
    private final String logTag = "SubscriptionDailyCheck";

    public SubscriptionDailyCheck(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> billingResponse) {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public d.d.c.a.a.a_2<ListenableWorker.Result> startWork() {
        resultFuture = b.f.a.d_2.d();
        try {
            Context context = getApplicationContext();
            preferences = new Preferences(context);
            if(preferences.getBoolean("isProSubscribed")) {
                // The client is built on first use, with this worker as the purchases listener;
                // the billing library requires pending purchases to be enabled before build.
                if (billingClient == null) {
                    BillingClient.Builder builder = BillingClient.newBuilder(context);
                    builder.setListener(this);
                    builder.enablePendingPurchases();
                    billingClient = builder.build();
                }
                billingClient.startConnection(new SubscriptionCheckListener(this, context));
            }
            else{
                resultFuture.b(ListenableWorker.Result.c());
            }
        }catch(Exception e){
            resultFuture.a(new Exception());
        }
        return resultFuture;
    }
}
