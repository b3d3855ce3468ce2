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

    /** Ends the process (ffmpeg closes its output on the way out); true if it was running. */
    public boolean a() {
        boolean running = process.isAlive();
        process.destroy();
        return running;
    }
}
