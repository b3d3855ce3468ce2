// Stand-in for ExoPlayer's TransferListener (shrunk name).
package com.google.android.exoplayer2.upstream;

public interface G {
    void a(l_2 source, o dataSpec, boolean isNetwork);

    void b(l_2 source, o dataSpec, boolean isNetwork);

    void a(l_2 source, o dataSpec, boolean isNetwork, int bytes);

    void c(l_2 source, o dataSpec, boolean isNetwork);
}
