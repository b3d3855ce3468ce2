// Stand-in for ExoPlayer's util (shrunk name): the user agent, which is the name that the caller gives.
package d.d.b.b.l;

import android.content.Context;

public final class I {
    public static String a(Context context, String applicationName) {
        return applicationName;
    }
}
