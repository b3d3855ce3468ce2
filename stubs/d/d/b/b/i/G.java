// Stand-in for ExoPlayer's track group array (shrunk name).
package d.d.b.b.i;

public final class G {
}
