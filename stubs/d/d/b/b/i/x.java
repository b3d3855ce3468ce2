// Stand-in for ExoPlayer's progressive media source (shrunk name) and its factory a_2.
package d.d.b.b.i;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.l_2;

public final class x {
    public static final class a_2 {
        private final l_2.a_2 factory;

        public a_2(l_2.a_2 factory, d.d.b.b.e.e_2 extractors) {
            this.factory = factory;
        }

        public k_2 a(Uri uri) {
            return new k_2(factory, uri);
        }
    }
}
