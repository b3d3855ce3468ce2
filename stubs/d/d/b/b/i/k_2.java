// Stand-in for ExoPlayer's concrete media source (shrunk name).
package d.d.b.b.i;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.l_2;

public class k_2 extends t {
    public k_2(l_2.a_2 factory, Uri uri) {
        super(factory, uri);
    }
}
