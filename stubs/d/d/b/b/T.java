// Stand-in for ExoPlayer's renderer (shrunk name): this player renders nothing.
package d.d.b.b;

public interface T {
}
