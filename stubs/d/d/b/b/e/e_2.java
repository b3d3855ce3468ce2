// Stand-in for ExoPlayer's default extractors factory (shrunk name).
package d.d.b.b.e;

public final class e_2 {
    public e_2 a(boolean constantBitrateSeeking) {
        return this;
    }
}
