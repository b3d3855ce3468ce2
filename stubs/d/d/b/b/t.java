// Stand-in for ExoPlayer's default load control (shrunk name) and its builder a_2.
package d.d.b.b;

public final class t {
    public static final class a_2 {
        public a_2 a(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferAfterRebufferMs) {
            return this;
        }

        public a_2 a(int backBufferMs, boolean retainFromKeyframe) {
            return this;
        }

        public a_2 a(com.google.android.exoplayer2.upstream.p allocator) {
            return this;
        }

        public H a() {
            return new H();
        }
    }
}
