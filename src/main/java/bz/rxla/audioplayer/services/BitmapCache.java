/*
 * An LRU bitmap cache whose capacity and entry sizes are both in kilobytes, so a 4 MB bitmap
 * counts 4096 units and one under 1 KB counts 0.
 */
package bz.rxla.audioplayer.services;

import android.graphics.Bitmap;
import android.util.LruCache;

class BitmapCache extends LruCache<String, Bitmap> {

    final PlayerService service;

    BitmapCache(PlayerService s,int cacheSize) {
        super(cacheSize);
        service = s;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
