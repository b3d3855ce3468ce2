// Stand-in for ExoPlayer's listener defaults (shrunk name): static bodies that do nothing.
package d.d.b.b;

public final class P {
    public static void a(O.b_2 listener, ca timeline, int reason) {
    }

    public static void a(O.b_2 listener, ca timeline, Object manifest, int reason) {
    }

    public static void a(O.b_2 listener, d.d.b.b.i.G trackGroups, d.d.b.b.k.l_2 trackSelections) {
    }

    public static void a(O.b_2 listener, int repeatMode) {
    }

    public static void a(O.b_2 listener, boolean shuffleModeEnabled) {
    }

    public static void b(O.b_2 listener, boolean isLoading) {
    }

    public static void b(O.b_2 listener, int reason) {
    }

    public static void a(O.b_2 listener, N playbackParameters) {
    }

    public static void a(O.b_2 listener) {
    }
}
