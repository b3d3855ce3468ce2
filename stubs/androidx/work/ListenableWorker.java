// Stand-in for AndroidX WorkManager's ListenableWorker.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context context;

    /**
     * Drops the parameters, which the real class keeps for getInputData and getId.
     */
    public ListenableWorker(Context context, WorkerParameters parameters) {
        this.context = context;
    }

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public abstract d.d.c.a.a.a_2<Result> startWork();

    public void onStopped() {
    }

    public abstract static class Result {
        /** Success. */
        public static Result c() {
            return new Result() {
            };
        }
    }
}
