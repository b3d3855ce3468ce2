// Stand-in for AndroidX WorkManager's PeriodicWorkRequest.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    final long intervalMillis;

    private PeriodicWorkRequest(Builder builder) {
        super(builder.workerClass);
        intervalMillis = builder.intervalMillis;
    }

    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {
        final long intervalMillis;

        public Builder(Class<? extends ListenableWorker> workerClass, long interval, TimeUnit unit) {
            super(workerClass);
            // Takes any interval as given, whereas the real builder raises it to at least 15
            // minutes.
            intervalMillis = unit.toMillis(interval);
        }

        @Override
        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
