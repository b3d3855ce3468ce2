/*
 * Registers and cancels the subscription check as unique periodic work under one fixed name, so
 * scheduling again replaces the existing request instead of adding a second one.
 */
package bz.rxla.audioplayer.services;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

public class SubscriptionScheduler {

    /**
     * 15 minutes is WorkManager's minimum periodic interval; shorter values would be raised to it.
     */
    private final int intervalMinutes = 15;
    private final int intervalSeconds = (int)TimeUnit.MINUTES.toSeconds(intervalMinutes);
    private String workName = "SubscriptionDailyCheckSchedule";

    public SubscriptionScheduler() {

    }

    void cancel(Context context) {
        WorkManager.getInstance(context).b(workName);
    }

    public void schedule(Context context) {
        WorkRequest.Builder<PeriodicWorkRequest.Builder, PeriodicWorkRequest> builder = new PeriodicWorkRequest.Builder(SubscriptionDailyCheck.class, intervalMinutes, TimeUnit.MINUTES);
        // The work runs only while a network is connected, since the check needs the billing
        // service.
        Constraints.Builder constrainsBuilder = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED);
        PeriodicWorkRequest building = builder.setConstraints(constrainsBuilder.build()).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.REPLACE, building);
    }

}
