// Stand-in for the shrunk twin of AndroidX NotificationManagerCompat.
package androidx.core.app;

import android.content.Context;

public class r extends NotificationManagerCompat {
    private r(Context context) {
        super(context);
    }

    public static r a(Context context) {
        return new r(context);
    }
}
