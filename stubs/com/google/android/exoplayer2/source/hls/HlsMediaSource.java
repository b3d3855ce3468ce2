// Stand-in for ExoPlayer's HLS media source: the playlist is read through the data source.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.l_2;

public final class HlsMediaSource extends d.d.b.b.i.k_2 {
    private HlsMediaSource(l_2.a_2 factory, Uri uri) {
        super(factory, uri);
    }

    public static final class Factory {
        private final l_2.a_2 factory;

        public Factory(l_2.a_2 factory) {
            this.factory = factory;
        }

        public HlsMediaSource a(Uri uri) {
            return new HlsMediaSource(factory, uri);
        }
    }
}
