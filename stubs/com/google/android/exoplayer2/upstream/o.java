// Stand-in for ExoPlayer's DataSpec (shrunk name): a uri, the position f and the length g (-1 unset).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class o {
    public final Uri a;
    public final long f;
    public final long g;

    public o(Uri uri, long position, long length) {
        a = uri;
        f = position;
        g = length;
    }
}
