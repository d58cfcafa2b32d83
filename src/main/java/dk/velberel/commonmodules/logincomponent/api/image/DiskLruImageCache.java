/*
 * Wraps a DiskLruCache opened in the constructor under the app's cache directory in the folder
 * uniqueName, with one value per entry. getBitmap decodes the stored PNG for a key, put compresses
 * a bitmap into an edit and commits it, and remove deletes the entry. Each method first checks
 * diskCache for null, because a failed open leaves it null, and each prints and swallows I/O
 * errors.
 */
package dk.velberel.commonmodules.logincomponent.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmaps as PNG files in a DiskLruCache under the app's cache folder. A cache that cannot be
 * opened or written behaves as empty.
 */
public class DiskLruImageCache {

    /**
     * DiskLruCache records this version in its journal, and a different version on open makes it
     * discard the existing entries.
     */
    private static final int APP_VERSION = 1;
    /**
     * Each entry holds one file, which is read and written at index 0 below.
     */
    private static final int VALUE_COUNT = 1;

    public DiskLruCache diskCache;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize) {
        try {
            diskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), APP_VERSION, VALUE_COUNT, diskCacheSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getBitmap(String key) {
        if (diskCache == null) {
            return null;
        }
        try (DiskLruCache.Snapshot snapshot = diskCache.get(key)) {
            // A missing key gives a null snapshot and so a null result, and data that cannot be
            // decoded also gives null; the try block closes the snapshot after decoding.
            return snapshot == null ? null : BitmapFactory.decodeStream(snapshot.getInputStream(0));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void put(String key, Bitmap bitmap) {
        if (diskCache == null) {
            return;
        }
        try {
            DiskLruCache.Editor editor = diskCache.edit(key);
            if (editor == null) {
                return; // another edit of this key is under way
            }
            try (OutputStream out = editor.newOutputStream(0)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The commit runs after the try block has closed the stream, so the entry becomes
            // readable only once it is fully written.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void remove(String key) {
        if (diskCache == null) {
            return;
        }
        try {
            diskCache.remove(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
