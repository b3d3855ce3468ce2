// Stand-in for ExoPlayer's default allocator (shrunk name).
package com.google.android.exoplayer2.upstream;

public final class p {
    public p(boolean trimOnReset, int individualAllocationSize) {
    }
}
