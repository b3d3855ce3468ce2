// Stand-in for ExoPlayer's timeline (shrunk name) with its window a_2 and period b_2.
package d.d.b.b;

public class ca {
    public static final class a_2 {
    }

    public static final class b_2 {
    }
}
