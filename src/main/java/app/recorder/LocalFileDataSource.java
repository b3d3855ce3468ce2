package app.recorder;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.h_2;
import com.google.android.exoplayer2.upstream.o;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a local file for the player, skipping FileSignature.HEADER_SIZE bytes of header when the
 * file carries the signature.
 */
public final class LocalFileDataSource extends h_2 {
    private RandomAccessFile file;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;
    private int offset = FileSignature.HEADER_SIZE;
    private String sourceName = "CustomFileDataSource";

    public LocalFileDataSource() {
        super(false);
    }

    public static class DataSourceException extends IOException {
        public DataSourceException(IOException cause) {
            super(cause);
        }
    }

    @Override
    public long a(o dataSpec) throws DataSourceException {
        try {
            uri = dataSpec.a;

            b(dataSpec);

            file = new RandomAccessFile(dataSpec.a.getPath(), "r");

            // files without the signature have no header to skip
            if(!FileSignature.hasSignature(dataSpec.a.getPath()))
                offset = 0;
            // Positions count from the end of the header, so reads never start inside it.
            file.seek(dataSpec.f + offset);

            // With -1 the count runs from dataSpec.f to end of file, less the header. Example: a
            // 1000-byte file with f at 0 and a 64-byte offset gives 936.
            bytesRemaining = dataSpec.g == -1L ? file.length() - dataSpec.f - offset
                    : dataSpec.g;
            // A position past the end of the file surfaces as EOFException wrapped in
            // DataSourceException.
            if (bytesRemaining < 0) {
                throw new EOFException();
            }
        } catch (IOException e) {
            throw new DataSourceException(e);
        }

        // This is set only after a successful open, so close() calls b() only for sources that
        // reached c(dataSpec).
        opened = true;
        c(dataSpec);

        return bytesRemaining;
    }

    @Override
    public void close() throws DataSourceException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new DataSourceException(e);
        } finally {
            // Cleared in finally so the source counts as closed even when file.close() throws.
            file = null;
            if (opened) {
                opened = false;
                b();
            }
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws DataSourceException {
        int read = 0;
        // A zero-length request returns 0 before the end check. Once bytesRemaining reaches 0,
        // every read returns -1.
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return -1;
        }

        try {
            // The cast cannot truncate, because the minimum is at most readLength, which is an
            // int.
            read = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength) );
        } catch (IOException e) {
            throw new DataSourceException(e);
        } catch (Exception e) {
            throw new DataSourceException(new IOException(e));
        }

        // Only positive counts are subtracted, so -1 from the file passes through unchanged.
        if (read > 0) {
            bytesRemaining -= read;
            a(read);
        }

        return read;
    }
}
