// Stand-in for ExoPlayer's unrecognized-input error (shrunk name): the data is no audio it knows.
package d.d.b.b.i;

import java.io.IOException;

public final class H extends IOException {
    public H(String message) {
        super(message);
    }
}
