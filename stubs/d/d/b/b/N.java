// Stand-in for ExoPlayer's playback parameters (shrunk name).
package d.d.b.b;

public final class N {
}
