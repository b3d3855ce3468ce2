// Stand-in for ExoPlayer's Player (shrunk name): b_2 is its event listener.
package d.d.b.b;

public class O {
    public interface b_2 {
        void a(ca timeline, int reason);

        @Deprecated
        default void a(ca timeline, Object manifest, int reason) {
        }

        void a(d.d.b.b.i.G trackGroups, d.d.b.b.k.l_2 trackSelections);

        void a(boolean isLoading);

        void a(boolean playWhenReady, int playbackState);

        default void b(int repeatMode) {
        }

        default void b(boolean shuffleModeEnabled) {
        }

        void c(int reason);

        void a(w error);

        void a(N playbackParameters);

        void a();
    }
}
