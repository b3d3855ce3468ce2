// Stand-in for AndroidX WorkManager's WorkerParameters: nothing that the workers read.
package androidx.work;

public final class WorkerParameters {
}
