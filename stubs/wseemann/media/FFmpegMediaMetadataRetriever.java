// Stand-in for FFmpegMediaMetadataRetriever: it hands on to the machine's ffprobe (Debian's ffmpeg
// package) and gives the duration in milliseconds.
package wseemann.media;

import java.io.IOException;

public class FFmpegMediaMetadataRetriever {
    private String duration;

    public void setDataSource(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", path).start();
            String out = new String(process.getInputStream().readAllBytes()).trim();
            if (process.waitFor() != 0 || out.isEmpty() || out.equals("N/A"))
                throw new IllegalArgumentException("ffprobe cannot read " + path);
            duration = String.valueOf(Math.round(Double.parseDouble(out) * 1000));
        } catch (IOException | InterruptedException | NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Only "duration" is known. */
    public String extractMetadata(String key) {
        return "duration".equals(key) ? duration : null;
    }

    public void release() {
    }
}
