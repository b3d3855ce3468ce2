// Stand-in for ExoPlayer's default bandwidth meter (shrunk name), c_2.
package d.d.b.b.k;

public final class b_2 {
    public static final class c_2 implements k_2.b_2 {
    }
}
