// Stand-in for ExoPlayer's bandwidth meter interface (shrunk name), b_2.
package d.d.b.b.k;

public final class k_2 {
    public interface b_2 {
    }
}
