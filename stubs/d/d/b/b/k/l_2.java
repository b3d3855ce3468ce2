// Stand-in for ExoPlayer's track selection array (shrunk name).
package d.d.b.b.k;

public final class l_2 {
}
