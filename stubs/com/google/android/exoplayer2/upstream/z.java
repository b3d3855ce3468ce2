// Stand-in for ExoPlayer's HttpDataSource (shrunk name): c_2 is its error, for no connection or a
// status of 400 or more.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface z {
    class c_2 extends IOException {
        public c_2(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
