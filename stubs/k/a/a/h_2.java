// Stand-in for FFmpeg for Android: it hands each command on to the machine's ffmpeg (Debian's
// package) as a process, and reports its output to the handler on the main looper.
package k.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class h_2 {
    private static h_2 instance;
    private Boolean available;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private h_2() {
    }

    public static synchronized h_2 a(Context context) {
        if (instance == null)
            instance = new h_2();
        return instance;
    }

    /** True when ffmpeg runs on this machine. */
    public synchronized boolean a() {
        if (available == null) {
            try {
                Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
                process.getInputStream().readAllBytes();
                available = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                available = false;
            }
        }
        return available;
    }

    public i_2 a(String[] args, b_2 handler) throws IOException {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        // The recorder reads the output file while ffmpeg writes it, so the output (the last
        // argument, when there is one beside the input) is written packet by packet.
        if (args.length >= 2 && !args[args.length - 2].equals("-i"))
            command.addAll(command.size() - 1, Arrays.asList("-flush_packets", "1"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        mainHandler.post(handler::onStart);
        Thread reader = new Thread(() -> {
            StringBuilder output = new StringBuilder();
            StringBuilder line = new StringBuilder();
            try (Reader in = new InputStreamReader(process.getInputStream())) {
                int c;
                // ffmpeg ends its progress lines with \r and the others with \n.
                while ((c = in.read()) != -1) {
                    output.append((char) c);
                    if (c == '\r' || c == '\n') {
                        if (line.length() > 0) {
                            String text = line.toString();
                            mainHandler.post(() -> handler.c(text));
                        }
                        line.setLength(0);
                    } else {
                        line.append((char) c);
                    }
                }
            } catch (IOException ignored) {
            }
            int exit;
            try {
                exit = process.waitFor();
            } catch (InterruptedException e) {
                exit = -1;
            }
            String text = output.toString();
            boolean success = exit == 0;
            mainHandler.post(() -> {
                if (success)
                    handler.a(text);
                else
                    handler.b(text);
                handler.a();
            });
        });
        reader.setDaemon(true);
        reader.start();
        return new i_2(process);
    }
}
