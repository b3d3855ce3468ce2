// Stand-in for the FFmpeg-for-Android running task: a handle on the ffmpeg process.
package k.a.a;

public class i_2 {
    private final Process process;

    i_2(Process process) {
        this.process = process;
    }

    /** True once the process has ended. */
    public boolean b() {
        return !process.isAlive();
    }

    /** Ends the process; ffmpeg closes its output on the way out. */
    public boolean a() {
        process.destroy();
        return true;
    }
}
