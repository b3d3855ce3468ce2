// Stand-in for ExoPlayer's player (shrunk name). It decodes and sounds nothing, but it reads the
// media through the source's data source: a file to its end, a network stream to its first bytes.
// It then moves to ready (3), keeps the position with the clock while playing, and ends (4) at a
// file's duration. Durations count the bytes at 128 kbit/s. Listeners hear it on the main looper.
package d.d.b.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.l_2;
import com.google.android.exoplayer2.upstream.o;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class aa {
    private static final long TIME_UNSET = -9223372036854775807L;
    /** 128 kbit/s is 16 bytes a millisecond. */
    private static final int BYTES_PER_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<O.b_2> listeners = new CopyOnWriteArrayList<>();
    private final Runnable ender = this::checkEnd;
    private boolean playWhenReady;
    private int state = 1;
    private long durationMs = TIME_UNSET;
    private volatile long bufferedBytes;
    private long positionMs;
    private long positionTime;
    private volatile int generation;

    private aa() {
    }

    public static final class a_2 {
        public a_2(Context context) {
        }

        public a_2 a(H loadControl) {
            return this;
        }

        public aa a() {
            return new aa();
        }
    }

    public void a(O.b_2 listener) {
        listeners.add(listener);
    }

    public void b(O.b_2 listener) {
        listeners.remove(listener);
    }

    public void a(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        markPosition(getCurrentPosition());
        this.playWhenReady = playWhenReady;
        notifyState();
        scheduleEnd();
    }

    public boolean f() {
        return playWhenReady;
    }

    public int p() {
        return state;
    }

    /** Seeks to ms. */
    public void a(long ms) {
        // A seek leaves the state as it is, so after the end (4) the player stays ended with its
        // position frozen; ExoPlayer's player rebuffers and goes back to ready.
        markPosition(Math.max(0, ms));
        scheduleEnd();
    }

    public long getCurrentPosition() {
        long position = positionMs + (running() ? SystemClock.elapsedRealtime() - positionTime : 0);
        return durationMs == TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /** The buffered position. */
    public long l() {
        return bufferedBytes / BYTES_PER_MS;
    }

    /** The duration. */
    public long m() {
        return durationMs;
    }

    /** Prepares the source. */
    public void a(d.d.b.b.i.t source) {
        int loadGeneration = ++generation;
        durationMs = TIME_UNSET;
        bufferedBytes = 0;
        markPosition(0);
        setState(2);
        Thread loader = new Thread(() -> load(source, loadGeneration), "PlayerLoader");
        loader.setDaemon(true);
        loader.start();
    }

    /** Stops. */
    public void b(boolean reset) {
        generation++;
        handler.removeCallbacks(ender);
        if (reset) {
            markPosition(0);
            durationMs = TIME_UNSET;
            bufferedBytes = 0;
        }
        setState(1);
    }

    /** Releases: nothing is heard from this player again. */
    public void n() {
        generation++;
        handler.removeCallbacks(ender);
        listeners.clear();
        state = 1;
    }

    private void load(d.d.b.b.i.t source, int loadGeneration) {
        l_2 dataSource = source.factory.a();
        boolean network = source.uri.getScheme() != null && source.uri.getScheme().startsWith("http");
        try {
            long length = dataSource.a(new o(source.uri, 0, -1));
            byte[] buffer = new byte[16384];
            byte[] head = new byte[12];
            int headLength = 0;
            long total = 0;
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) > 0 && loadGeneration == generation) {
                int copy = Math.min(read, head.length - headLength);
                System.arraycopy(buffer, 0, head, headLength, copy);
                headLength += copy;
                total += read;
                bufferedBytes = total;
                if (network && headLength == head.length)
                    break;
            }
            if (!isMedia(head, headLength))
                throw new d.d.b.b.i.H("None of the available extractors could read the stream.");
            long duration = network ? TIME_UNSET : (length >= 0 ? length : total) / BYTES_PER_MS;
            post(loadGeneration, () -> {
                durationMs = duration;
                markPosition(0);
                setState(3);
                scheduleEnd();
            });
        } catch (IOException e) {
            post(loadGeneration, () -> {
                w error = new w(0, e);
                for (O.b_2 listener : listeners)
                    listener.a(error);
                if (loadGeneration == generation)
                    setState(1);
            });
        } finally {
            try {
                dataSource.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** MPEG or ADTS frame sync, ID3, OggS, fLaC, RIFF or a playlist. */
    private static boolean isMedia(byte[] head, int length) {
        // Only a frame sync and these five leading signatures count as media, so MP4 or Matroska,
        // which ExoPlayer's extractors read, fail here with H, while a #EXTM3U playlist passes,
        // which ExoPlayer's progressive source would not read.
        if (length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0)
            return true;
        String text = new String(head, 0, length, StandardCharsets.ISO_8859_1);
        return text.startsWith("ID3") || text.startsWith("OggS") || text.startsWith("fLaC")
                || text.startsWith("RIFF") || text.startsWith("#EXTM3U");
    }

    private void post(int loadGeneration, Runnable runnable) {
        handler.post(() -> {
            if (loadGeneration == generation)
                runnable.run();
        });
    }

    private boolean running() {
        return state == 3 && playWhenReady;
    }

    private void markPosition(long position) {
        positionMs = position;
        positionTime = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        if (state == newState)
            return;
        state = newState;
        notifyState();
    }

    private void notifyState() {
        for (O.b_2 listener : listeners)
            listener.a(playWhenReady, state);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(ender);
        if (running() && durationMs != TIME_UNSET)
            handler.postDelayed(ender, Math.max(0, durationMs - getCurrentPosition()));
    }

    private void checkEnd() {
        if (running() && durationMs != TIME_UNSET && getCurrentPosition() >= durationMs)
            setState(4);
    }
}
