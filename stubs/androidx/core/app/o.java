// Stand-in for the shrunk twin of AndroidX NotificationCompat: e_2, a plain style.
package androidx.core.app;

public class o {

    public static class e_2 extends NotificationCompat.Style {
    }
}
