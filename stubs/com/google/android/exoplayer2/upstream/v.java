// Stand-in for ExoPlayer's HTTP data source factory (shrunk name), over HttpURLConnection.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class v implements l_2.a_2 {
    private final String userAgent;
    private final G listener;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean crossProtocolRedirects;

    public v(String userAgent, G listener, int connectTimeoutMs, int readTimeoutMs, boolean crossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.crossProtocolRedirects = crossProtocolRedirects;
    }

    @Override
    public l_2 a() {
        h_2 source = new h_2(true) {
            private HttpURLConnection connection;
            private InputStream in;
            private Uri uri;

            @Override
            public long a(o dataSpec) throws IOException {
                uri = dataSpec.a;
                b(dataSpec);
                try {
                    String location = uri.toString();
                    // HttpURLConnection follows redirects only within one protocol.
                    for (;;) {
                        // No Range header is sent, so the spec's position and length are ignored
                        // and the body always comes from its start, unlike ExoPlayer's HTTP
                        // source.
                        connection = (HttpURLConnection) new URL(location).openConnection();
                        connection.setConnectTimeout(connectTimeoutMs);
                        connection.setReadTimeout(readTimeoutMs);
                        connection.setRequestProperty("User-Agent", userAgent);
                        int code = connection.getResponseCode();
                        String next = connection.getHeaderField("Location");
                        // Redirects are followed here with no cap; ExoPlayer's HTTP source gives
                        // up after 20 of them.
                        if (crossProtocolRedirects && code >= 300 && code < 400 && next != null) {
                            connection.disconnect();
                            location = new URL(new URL(location), next).toString();
                            continue;
                        }
                        // Only statuses of 400 or more fail here, so a 1xx, 204 or unfollowed 3xx
                        // is read as a body; ExoPlayer's HTTP source rejects any status outside
                        // 200 to 299.
                        if (code >= 400)
                            throw new z.c_2("Response code: " + code, null);
                        break;
                    }
                    in = connection.getInputStream();
                } catch (z.c_2 e) {
                    throw e;
                } catch (IOException e) {
                    throw new z.c_2("Unable to connect to " + uri, e);
                }
                c(dataSpec);
                return connection.getContentLengthLong();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                int read = in.read(buffer, offset, readLength);
                if (read > 0)
                    a(read);
                return read;
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                    b();
                }
            }
        };
        if (listener != null)
            source.a(listener);
        return source;
    }
}
