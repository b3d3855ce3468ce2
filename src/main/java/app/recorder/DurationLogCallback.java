/*
 * Stores each message passed to a(String) or b(String) in lines[0], keeping only the latest. The
 * no-argument a() parses the Duration field of that line into milliseconds, writes the result into
 * the shared durationMs array and hands it to the callback. It hands over 0 when the line cannot
 * be parsed.
 */
package app.recorder;

import k.a.a.b_2;

class DurationLogCallback extends b_2 {
    final RecordingUtil.DurationTask task;
    final String[] lines;
    final StreamCallback callback;
    final int[] durationMs;
    final String path;

    DurationLogCallback(RecordingUtil.DurationTask task, String[] lines, StreamCallback callback, int[] durationMs, String path) {
        this.task = task;
        this.lines = lines;
        this.callback = callback;
        this.durationMs = durationMs;
        this.path = path;
    }

    @Override
    public void a() {
        String line = lines[0];
        String[] parts = line.split("Duration:");
        if (parts.length >= 2) {
            // Example: " 00:03:25.40, start" is cut at the comma and loses its fraction to give
            // "00:03:25". That is 0*3600 + 3*60 + 25 = 205 s, so 205000 ms.
            String duration = parts[1].substring(0, parts[1].indexOf(','));
            duration = duration.trim().split("\\.")[0];
            String[] durItems = duration.split(":");
            // Too few colon fields or a non-numeric part ends in the catch, and the callback then
            // gets 0 below.
            try {
                int durationInSeconds = Integer.parseInt(durItems[0]) * 3600
                        + Integer.parseInt(durItems[1]) * 60
                        + Integer.parseInt(durItems[2]);
                durationMs[0] = durationInSeconds * 1000;
                // A file that starts with the FileSignature pattern loses 12000 ms, the same
                // adjustment DurationTask makes. A duration of 0 is left at 0.
                if (FileSignature.hasSignature(path) && durationMs[0] > 0) {
                    durationMs[0] -= 12000;
                }
                callback.accept(durationMs[0]);
                return;
            } catch (Exception e) {
            }
        }
        callback.accept(0);
    }

    @Override
    public void a(String message) {
        // Each message overwrites the one before, so a() parses only the most recent line.
        lines[0] = message;
    }

    @Override
    public void b(String message) {
        lines[0] = message;
    }
}
