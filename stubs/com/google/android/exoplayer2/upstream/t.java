// Stand-in for ExoPlayer's default data source factory (shrunk name): files, read from the start.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class t implements l_2.a_2 {
    public t(Context context, String userAgent) {
    }

    @Override
    public l_2 a() {
        return new h_2(false) {
            private RandomAccessFile file;
            private Uri uri;

            @Override
            public long a(o dataSpec) throws IOException {
                uri = dataSpec.a;
                b(dataSpec);
                file = new RandomAccessFile(dataSpec.a.getPath(), "r");
                c(dataSpec);
                // The spec's position and length are ignored, and the whole file's length is
                // given, where ExoPlayer's file source seeks and counts from the position.
                return file.length();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                int read = file.read(buffer, offset, readLength);
                if (read > 0)
                    a(read);
                return read;
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() throws IOException {
                if (file != null) {
                    file.close();
                    file = null;
                    b();
                }
            }
        };
    }
}
