// Stand-in for ExoPlayer's DataSource (shrunk name) and its factory a_2.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface l_2 {
    /** Opens the spec and gives the number of bytes it holds (-1 when unknown). */
    long a(o dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    Uri getUri();

    void close() throws IOException;

    interface a_2 {
        l_2 a();
    }
}
