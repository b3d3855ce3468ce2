// Stand-in for the support library's MediaSessionCompat over a platform MediaSession.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;

public class MediaSessionCompat {
    private final MediaSession session;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    public void a(MediaMetadataCompat metadata) {
        session.setMetadata(metadata.metadata);
    }

    /**
     * Gives the platform token, where the real class gives a MediaSessionCompat.Token.
     */
    public MediaSession.Token a() {
        return session.getSessionToken();
    }
}
