package radio.cue.radiorecord;

import app.recorder.FileSignature;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio made with ffmpeg at test time, and a server on 127.0.0.1. */
public final class TestMedia {
    public static final HttpServer server;
    /** Requests per path. */
    public static final Map<String, AtomicInteger> hits = new HashMap<>();

    static {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tone of that many seconds as 128 kbit/s MP3. */
    public static File tone(int seconds) throws Exception {
        File file = File.createTempFile("tone", ".mp3");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-b:a", "128k", file.getPath()).inheritIO().start();
        if (ffmpeg.waitFor() != 0)
            throw new IllegalStateException("ffmpeg failed");
        return file;
    }

    /** Serves path with the handler, counting the requests; gives its URL. */
    public static synchronized String handle(String path, HttpHandler handler) {
        hits.put(path, new AtomicInteger());
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException ignored) {
        }
        server.createContext(path, exchange -> {
            hits.get(path).incrementAndGet();
            handler.handle(exchange);
        });
        return url(path);
    }

    /** Serves the body at path with that status and content type; gives its URL. */
    public static String serve(String path, int status, String type, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Serves the file at path as a live stream: looped, at its bit rate, for a minute at most. */
    public static String live(String path, File file) throws IOException {
        byte[] body = Files.readAllBytes(file.toPath());
        return handle(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try {
                for (int second = 0; second < 60; second++) {
                    for (int at = 0; at < 16000; at += 4000)
                        exchange.getResponseBody().write(body, (second * 16000 + at) % (body.length - 4000), 4000);
                    exchange.getResponseBody().flush();
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException ignored) {
            }
            exchange.close();
        });
    }

    /** The MP3 behind a signature header, as the app records it. */
    public static File signed(File mp3) throws IOException {
        File cra = File.createTempFile("show", ".cra");
        try (FileOutputStream out = new FileOutputStream(cra)) {
            out.write(FileSignature.getSignature());
            out.write(Files.readAllBytes(mp3.toPath()));
        }
        return cra;
    }

    public static String serve(String path, String type, File file) throws IOException {
        return serve(path, 200, type, Files.readAllBytes(file.toPath()));
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A map of the arguments given as key, value, key, value... */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** The arguments of play for that url. */
    public static Map<String, Object> play(String url, String albumArt) {
        return args("url", url, "isHls", url.contains("m3u8"), "radioStationId", "s42", "name", "Jazz FM",
                "showName", "Late Show", "albumArt", albumArt);
    }
}
