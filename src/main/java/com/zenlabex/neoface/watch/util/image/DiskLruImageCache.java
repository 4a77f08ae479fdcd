/*
 * Stores bitmaps as files in one directory and caps how many files it holds, deleting the least
 * recently touched first. Reads, existence checks and lookups refresh a file's last-modified time,
 * which is the recency order used for deletion. The lock is the class object, so every instance
 * shares it.
 */
package com.zenlabex.neoface.watch.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zenlabex.neoface.watch.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DiskLruImageCache {
    private File dir;
    private Context context;
    private String dirName;
    /**
     * Maximum number of files, not bytes; putBitmap compares it with the directory's file count.
     */
    private int size;

    public DiskLruImageCache(Context context, String dirName, int size) {
        this.context = context;
        this.dirName = dirName;
        this.size = size;

        File cacheDir;

        // Uses the external storage root when mounted, otherwise the app's cache directory, and
        // creates the named folder beneath it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            cacheDir = Environment.getExternalStorageDirectory();
        else
            cacheDir = context.getCacheDir();

        dir = new File(cacheDir, dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public boolean contatains(String key) {
        synchronized (DiskLruImageCache.class) {
            File file = new File(dir.getAbsolutePath(), key);
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
                return true;
            }

            return false;
        }
    }

    public int sizeOf(String key) {
        File file = new File(dir, key);
        // Length in bytes, or 0 when the file is absent.
        return file.exists() ? (int)file.length() : 0;
    }

    public Bitmap getBitmap(String key) {
        synchronized (DiskLruImageCache.class) {
            File file = new File(dir, key);
            if (file.exists()) {
                file.setLastModified(System.currentTimeMillis());
                // Returns null if the file cannot be decoded, though its timestamp has already
                // been refreshed.
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            } else
                return null;
        }
    }

    public boolean putBitmap(String key, Bitmap bitmap) {
        synchronized (DiskLruImageCache.class) {
            // An existing key is left as it is and reports false; the monitor is re-entrant, so
            // this nested call does not block.
            if (contatains(key))
                return false;

            List<File> files = Arrays.asList(dir.listFiles());
            // Deletes the files.size() - size + 1 oldest files, so the new one keeps the count at
            // size. For example, with size 99 and 101 files, the three oldest go.
            if (files.size() >= size) {
                //Delete the oldest files beyond the limit

                Collections.sort(files, new Comparator<File>() {
                    public int compare(File file1, File file2) {
                        return file1.lastModified() < file2.lastModified() ? -1 :
                                file1.lastModified() > file2.lastModified() ? 1 : 0;
                    }
                });

                for (int i = 0; i <= files.size() - size; i++) {
                    // A file that cannot be deleted aborts the put with a RuntimeException before
                    // the new file is written.
                    if (!files.get(i).delete()) {
                        throw new RuntimeException("Can't delete key:" + files.get(i).getName());
                    }
                }

            }
        }

        FileUtil.saveBitampToFile(bitmap, new File(dir, key));
        return true;
    }
}
