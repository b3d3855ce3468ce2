// Stand-in for ExoPlayer's Player (shrunk name): b_2 is its event listener; the callbacks that
// listeners may leave out do nothing.
package d.d.b.b;

public class O {
    public interface b_2 {
        default void a(ca timeline, int reason) {
        }

        @Deprecated
        default void a(ca timeline, Object manifest, int reason) {
        }

        default void a(d.d.b.b.i.G trackGroups, d.d.b.b.k.l_2 trackSelections) {
        }

        default void a(boolean isLoading) {
        }

        void a(boolean playWhenReady, int playbackState);

        default void b(int repeatMode) {
        }

        default void b(boolean shuffleModeEnabled) {
        }

        default void c(int reason) {
        }

        void a(w error);

        default void a(N playbackParameters) {
        }

        default void a() {
        }
    }
}
