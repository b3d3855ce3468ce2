// Stand-in for ExoPlayer's behind-live-window error (shrunk name).
package d.d.b.b.i;

import java.io.IOException;

public final class l_2 extends IOException {
}
