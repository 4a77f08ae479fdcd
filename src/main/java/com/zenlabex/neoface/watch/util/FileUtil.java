package com.zenlabex.neoface.watch.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenlabex.neoface.watch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Static helpers for picture files and the Uris that point at them.
 */
public class FileUtil {

    private static final String FILE_PROVIDER_AUTHORITY = "com.zenlabex.neoface.watch.provider";

    private FileUtil() {
    }

    /**
     * A file path for a file Uri, for this app's FileProvider Uri (its files lie in the app's
     * image folder) and for a content Uri with a data column; null otherwise.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (FILE_PROVIDER_AUTHORITY.equals(uri.getAuthority())) {
            File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? Environment.getExternalStorageDirectory() : context.getCacheDir();
            return new File(new File(root, context.getString(R.string.neo_face)), uri.getLastPathSegment())
                    .getAbsolutePath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(index);
            }
            cursor.close();
        }
        return path;
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return uri.getAuthority() != null && uri.getAuthority().startsWith("com.google.android.apps.photos.content");
    }

    /**
     * The Uri a Google Photos Uri carries in one of its (decoded) path segments, e.g. an https
     * address or a media store Uri; the Uri itself when it carries none.
     */
    public static Uri getUriFromGoogleProvider(Uri uri) {
        for (String segment : uri.getPathSegments()) {
            if (segment.contains("://")) {
                return Uri.parse(segment);
            }
        }
        return uri;
    }

    /**
     * Writes the bitmap as PNG, replacing the file. IOException is rethrown unchecked.
     */
    public static void saveBitampToFile(Bitmap bitmap, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Deletes the file of a file Uri, or the row of a content Uri.
     */
    public static boolean deleteFile(Uri uri, Context context) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).delete();
        }
        return context.getContentResolver().delete(uri, null, null) > 0;
    }
}
