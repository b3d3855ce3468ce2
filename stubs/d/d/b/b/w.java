// Stand-in for ExoPlayer's playback error (shrunk name): a is the type (0 = source), a() the cause.
package d.d.b.b;

public final class w extends Exception {
    public final int a;

    public w(int type, Throwable cause) {
        super(cause.toString(), cause);
        a = type;
    }

    public Throwable a() {
        return getCause();
    }
}
