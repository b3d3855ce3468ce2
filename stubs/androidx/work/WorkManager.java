// Stand-in for AndroidX WorkManager: unique periodic work runs its worker's startWork() on a
// background thread at once and then once each interval, until b(name) cancels it.
package androidx.work;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final Map<String, ScheduledFuture<?>> uniqueWork = new HashMap<>();
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });
    private final Context context;

    private WorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WorkManager getInstance(Context context) {
        return new WorkManager(context);
    }

    /**
     * Ignores the policy and always cancels earlier work of the same name first, as the real
     * REPLACE policy does.
     */
    public void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        synchronized (uniqueWork) {
            b(name);
            uniqueWork.put(name, executor.scheduleAtFixedRate(() -> run(request), 0, request.intervalMillis,
                    TimeUnit.MILLISECONDS));
        }
    }

    /** Cancels the unique work of that name. */
    public void b(String name) {
        synchronized (uniqueWork) {
            ScheduledFuture<?> work = uniqueWork.remove(name);
            if (work != null)
                work.cancel(false);
        }
    }

    private void run(WorkRequest request) {
        try {
            ListenableWorker worker = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters());
            // The future it returns is never read, unlike in the real WorkManager.
            worker.startWork();
        } catch (Exception e) {
            android.util.Log.e("WorkManager", "Work failed", e);
        }
    }
}
