// Stand-in for ExoPlayer's load control (shrunk name): the stand-in player buffers as it likes.
package d.d.b.b;

public final class H {
}
