// Stand-in for AndroidX WorkManager's WorkRequest: the worker class.
package androidx.work;

/**
 * setConstraints drops its constraints here, unlike WorkManager, which stores them in the request.
 */
public abstract class WorkRequest {
    final Class<? extends ListenableWorker> workerClass;

    WorkRequest(Class<? extends ListenableWorker> workerClass) {
        this.workerClass = workerClass;
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> workerClass;

        Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        @SuppressWarnings("unchecked")
        public B setConstraints(Constraints constraints) {
            return (B) this;
        }

        public abstract W build();
    }
}
