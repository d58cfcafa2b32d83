/*
 * Two-level bitmap cache for Volley's ImageLoader. An in-memory LruCache keyed by URL is backed by
 * a disk cache keyed by the URL's hashCode as decimal text. Reads try memory first, then disk.
 * Writes and removals go to both levels.
 */
package dk.velberel.commonmodules.logincomponent.api;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import dk.velberel.commonmodules.logincomponent.KeyVariables;
import dk.velberel.commonmodules.logincomponent.api.image.DiskLruImageCache;

public class CustomImageCache implements ImageLoader.ImageCache {

    public final LruCache<String, Bitmap> mCache;
    public final DiskLruImageCache mDiskCache;
    public final int cacheSize;
    public final int diskCacheSize;

    public CustomImageCache(int cacheSizeInBytes, int diskSizeInBytes) {
        cacheSize = cacheSizeInBytes;
        diskCacheSize = diskSizeInBytes;
        // Each bitmap counts with its byte size, so the limit is a byte budget.
        mCache = new LruCache<String, Bitmap>(cacheSizeInBytes) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        // The disk cache is opened with the application context, under the CACHE_UTIL_KEY name.
        mDiskCache = new DiskLruImageCache(LoginApplicationContext.getAppContext(), KeyVariables.CACHE_UTIL_KEY, diskSizeInBytes);
    }

    @Override
    public Bitmap getBitmap(String url) {
        if (mCache.get(url) != null) {//Fetch from memory cache!
            return mCache.get(url);
        } else {//Fetch from disk cache!
            // A disk hit is not copied back into memory. The key is the decimal hash and may be
            // negative, such as "-12345". Two URLs with the same hashCode share one disk entry.
            return mDiskCache.getBitmap(url.hashCode() + "");
        }
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
        mDiskCache.put(url.hashCode() + "", bitmap);
    }

    /**
     * The key must be the same URL that was passed to putBitmap, because memory is keyed by the
     * URL and disk by its hash.
     */
    public void removeUrl(String key) {
        mCache.remove(key);
        mDiskCache.remove(key.hashCode() + "");
    }
}
