// Stand-in for AndroidX WorkManager's Constraints; the stand-in runs work whatever they say.
package androidx.work;

public final class Constraints {
    final NetworkType networkType;

    private Constraints(NetworkType networkType) {
        this.networkType = networkType;
    }

    public static final class Builder {
        private NetworkType networkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(networkType);
        }
    }
}
