// Stand-in for ExoPlayer's util (shrunk name): the user agent.
package d.d.b.b.l;

import android.content.Context;
import android.os.Build;

public final class I {
    public static String a(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib";
    }
}
