// Stand-in for ExoPlayer's BaseDataSource (shrunk name): it tells its transfer listeners.
package com.google.android.exoplayer2.upstream;

import java.util.ArrayList;
import java.util.List;

public abstract class h_2 implements l_2 {
    private final boolean isNetwork;
    private final List<G> listeners = new ArrayList<>();
    private o dataSpec;

    protected h_2(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    public final void a(G listener) {
        // A listener added twice is kept twice and hears each event twice; ExoPlayer's
        // BaseDataSource skips a listener it already holds.
        listeners.add(listener);
    }

    /** Transfer initializing. */
    protected final void b(o dataSpec) {
        for (G listener : listeners)
            listener.a(this, dataSpec, isNetwork);
    }

    /** Transfer started. */
    protected final void c(o dataSpec) {
        this.dataSpec = dataSpec;
        for (G listener : listeners)
            listener.b(this, dataSpec, isNetwork);
    }

    /** Bytes transferred. */
    protected final void a(int bytes) {
        for (G listener : listeners)
            listener.a(this, dataSpec, isNetwork, bytes);
    }

    /** Transfer ended. */
    protected final void b() {
        for (G listener : listeners)
            listener.c(this, dataSpec, isNetwork);
        dataSpec = null;
    }
}
