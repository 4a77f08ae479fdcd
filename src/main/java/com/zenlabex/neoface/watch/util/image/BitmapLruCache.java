/*
 * Keeps decoded bitmaps in an in-memory LRU cache sized in kilobytes, backed by a
 * DiskLruImageCache. Bitmaps leaving memory are written to disk in entryRemoved, and getBitmap
 * reloads them into memory on a miss. Disk file names are the keys with each '/' and '.' replaced
 * by '-', a transform every disk call repeats.
 */
package com.zenlabex.neoface.watch.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.zenlabex.neoface.watch.R;

public class BitmapLruCache extends LruCache<String, Bitmap> {
    private DiskLruImageCache diskImageCache;

    public BitmapLruCache(Context context, int memorySize, int diskSize) {
        super(memorySize);
        diskImageCache = new DiskLruImageCache(context, context.getString(R.string.nec_tmp_images), diskSize);
    }

    public void checkMemory() {
        // Free heap in KB; under 2048 KB the oldest entries worth 2048 KB are dropped, e.g. a 5000
        // KB cache trims to 2952 KB.
        long availableMemory = Runtime.getRuntime().freeMemory() / 1024;

        if (availableMemory < 2 * 1024) {
            trimToSize(size() - 2 * 1024);
        }
    }

    public synchronized void putBitmap(String key, Bitmap bitmap) {
        checkMemory();
        put(key, bitmap);
    }

    /**
     * A null memoryOnly checks memory then disk, true memory only, false disk only; the disk check
     * also refreshes the file's timestamp.
     */
    public boolean contains(String key, Boolean memoryOnly) {
        Bitmap bitmap = get(key);
        String keyFile = key.replaceAll("[/.]", "-");
        return (memoryOnly == null) ? (bitmap != null || diskImageCache.contatains(keyFile)) : (memoryOnly ? (bitmap != null) : diskImageCache.contatains(keyFile));
    }

    public synchronized Bitmap getBitmap(String key) {
        checkMemory();
        Bitmap bitmap = get(key);
        String keyFile = key.replaceAll("[/.]", "-");
        if (bitmap == null && diskImageCache.contatains(keyFile)) {
            int fileSize = diskImageCache.sizeOf(keyFile) / 1024;
            // Evicts entries before the disk bitmap is inserted; the file's bytes count in KB, as
            // the cache does.
            if (size() + fileSize >= maxSize()) {
                trimToSize(maxSize() - fileSize);
            }
            bitmap = diskImageCache.getBitmap(keyFile);
            if (bitmap != null) {
                Log.d(getClass().getSimpleName(), "RESTORE BITMAP, SIZE: " + sizeOf(key, bitmap));
                // The disk file stays, so if this entry is evicted again the disk putBitmap finds
                // it and skips rewriting.
                put(key, bitmap);
            }
        }

        return bitmap;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Kilobytes, the unit of the constructor's memorySize; e.g. 4000 row bytes times 1000 rows
        // gives 3906.
        int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
        return bitmapSize / 1024;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap) {
        // LruCache passes a null newBitmap on eviction or removal, so only those go to disk; a
        // bitmap replaced by a later put is not saved.
        if (newBitmap == null) {
            //Put bitmap to Disk cache
            Log.d(getClass().getSimpleName(), "PUT KEY: " + key);
            diskImageCache.putBitmap(key.replaceAll("[/.]", "-"), oldBitmap);
        }
    }
}
