// Stand-in for the FFmpeg-for-Android response handler that callers extend. Every call comes on the
// main looper: onStart(), c(line) for each line that ffmpeg prints, then a(output) on success or
// b(output) on failure, then a().
package k.a.a;

public class b_2 {
    public void onStart() {
    }

    public void c(String line) {
    }

    public void a(String output) {
    }

    public void b(String output) {
    }

    public void a() {
    }
}
