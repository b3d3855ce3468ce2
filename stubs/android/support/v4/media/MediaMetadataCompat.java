// Stand-in for the support library's MediaMetadataCompat: a wrapper of the platform MediaMetadata.
package android.support.v4.media;

import android.media.MediaMetadata;

public class MediaMetadataCompat {
    public final MediaMetadata metadata;

    private MediaMetadataCompat(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    public static MediaMetadataCompat a(MediaMetadata metadata) {
        return new MediaMetadataCompat(metadata);
    }
}
