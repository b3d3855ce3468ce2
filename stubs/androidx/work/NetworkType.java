// Stand-in for AndroidX WorkManager's NetworkType.
package androidx.work;

public enum NetworkType {
    CONNECTED
}
