// Stand-in for AndroidX WorkManager's PeriodicWorkRequest.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    final long intervalMillis;

    private PeriodicWorkRequest(Builder builder) {
        super(builder.workerClass, builder.constraints);
        intervalMillis = builder.intervalMillis;
    }

    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {
        final long intervalMillis;

        public Builder(Class<? extends ListenableWorker> workerClass, long interval, TimeUnit unit) {
            super(workerClass);
            // WorkManager raises shorter periods to its 15 minute minimum.
            intervalMillis = Math.max(unit.toMillis(interval), TimeUnit.MINUTES.toMillis(15));
        }

        @Override
        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
