// Stand-in for ExoPlayer's media source (shrunk name): a URI read through a data source factory.
package d.d.b.b.i;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.l_2;

public abstract class t {
    public final l_2.a_2 factory;
    public final Uri uri;

    protected t(l_2.a_2 factory, Uri uri) {
        this.factory = factory;
        this.uri = uri;
    }
}
