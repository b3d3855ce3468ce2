// Stand-in for AndroidX WorkManager's Constraints; the stand-in runs work whatever they say.
package androidx.work;

public final class Constraints {

    public static final class Builder {

        public Builder setRequiredNetworkType(NetworkType networkType) {
            return this;
        }

        public Constraints build() {
            return new Constraints();
        }
    }
}
