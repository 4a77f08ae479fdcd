package com.zenlabex.neoface.watch.util.network;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * Multipart body part that writes image content either from a content URI or from a byte array.
 * While writing, it reports upload progress to a listener as a percentage. Both paths refuse
 * content over the size limit by throwing, and write in chunks of about one hundredth of the
 * length, so the listener sees roughly one call per percent. getContentLength supplies the size
 * for both the limit check and the percentage.
 */
class FileContentBody extends ByteArrayBody {
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;
    private UploadProgressListener uploadProgressListener;
    /**
     * -1 means not yet measured; for a URI the measured size is cached here after the first call.
     */
    private long length = -1;
    private byte[] data;
    private Context context;
    private Uri uri;

    public FileContentBody(Context context, Uri file, UploadProgressListener uploadProgressListener) {
        // The URI constructor passes an empty array, so the superclass length would be 0;
        // getContentLength measures the URI instead.
        super(new byte[0], "image/*", file.getLastPathSegment());
        uri = file;
        this.context = context;
        this.uploadProgressListener = uploadProgressListener;
    }

    FileContentBody(byte[] data, String filename, UploadProgressListener uploadProgressListener) {
        super(data, "image/*", filename);
        this.data = data;
        this.uploadProgressListener = uploadProgressListener;
    }

    public void writeTo(final OutputStream outstream) throws IOException {
        if (uri == null) {
            writeBytesTo(outstream);
        } else {
            writeFileTo(outstream);
        }
    }

    private void writeFileTo(final OutputStream outstream) throws IOException {
        FileInputStream ios = null;
        try {
            // Opens the URI read-only; closing the AutoCloseInputStream also closes the
            // descriptor.
            ios = new ParcelFileDescriptor.AutoCloseInputStream(context.getContentResolver().openFileDescriptor(uri, "r"));
            long length = getContentLength();
            if (length > MAX_FILE_SIZE) {
                Log.e(getClass().getSimpleName(), "File:" + uri + ", size: " + length + ", max size:" + MAX_FILE_SIZE);
                throw new RuntimeException("File too big");
            }
            // A buffer of one hundredth of the size gives about one percent per read, e.g.
            // 1,000,000 bytes read 10,000 at a time; at least one byte per read.
            byte[] tmp = new byte[(int) Math.max(1, length / 100)];
            int l = 0;
            int count = 0;
            while ((l = ios.read(tmp)) > 0) {
                outstream.write(tmp, 0, l);
                count += l;
                if (uploadProgressListener != null) {
                    // count*100 is int arithmetic, which stays in range because the size is capped
                    // at 5 MiB; e.g. 500,000 of 1,000,000 bytes gives 50.
                    uploadProgressListener.publishProgress((int) (count * 100 / length));
                }
            }
            outstream.flush();
        } finally {
            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void writeBytesTo(final OutputStream outstream) throws IOException {
        long length = getContentLength();
        if (length > MAX_FILE_SIZE) {
            Log.e(getClass().getSimpleName(), "File:" + getFilename() + ", size: " + length + ", max size:"
                    + MAX_FILE_SIZE);
            throw new RuntimeException("File too big");
        }
        int count = 0;
        // Step is one hundredth of the length with a floor of 1, e.g. 250 bytes gives steps of 2
        // and 50 bytes gives steps of 1.
        int progressStep = Math.max(1, (int) length / 100);
        while (length > count) {
            // The last chunk is shortened to the bytes that remain, so the write never runs past
            // the array.
            int lengthToRead = Math.min(progressStep, (int) length - count);
            outstream.write(data, count, lengthToRead);
            count += lengthToRead;
            if (uploadProgressListener != null) {
                uploadProgressListener.publishProgress((int) (count * 100 / length));
            }
        }
        outstream.flush();
    }

    public long getContentLength() {
        if (uri == null) {
            length = super.getContentLength();
        } else {
            // A URI is measured once, as available() on a freshly opened stream; an IOException is
            // rethrown unchecked.
            if (length == -1) {
                try {
                    FileInputStream ios = null;
                    try {
                        ios = new ParcelFileDescriptor.AutoCloseInputStream(
                                context.getContentResolver().openFileDescriptor(uri, "r"));
                        length = ios.available();
                    } finally {
                        if (ios != null)
                            ios.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        Log.d("FILE CONTENT LENTGH: ", "FILE CONTENT LENTGH: " + length);
        return length;
    }

    /**
     * Receives the percentage written so far, from 0 to 100.
     */
    interface UploadProgressListener {
        public void publishProgress(int load);
    }
}
