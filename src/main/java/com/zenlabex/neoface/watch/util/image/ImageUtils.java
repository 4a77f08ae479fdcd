/*
 * Decodes images at a reduced sample size, rotates them by their EXIF orientation, launches crop
 * activities, and fetches remote images through a two-level cache. getImage looks up the key
 * url-key in one lazily built BitmapLruCache for the whole process, reads a hit on a background
 * AsyncTask, and otherwise calls loadImage, which downloads through DownloadImageTask and stores
 * the bitmap in memory. showIntentsDialog resolves activities for an intent and reports none,
 * starts the only one, or lets the user choose.
 */
package com.zenlabex.neoface.watch.util.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.media.ExifInterface;
import android.util.Log;
import android.util.Pair;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.util.FileUtil;
import com.zenlabex.neoface.watch.util.network.AbstractNetworkTask;
import com.zenlabex.neoface.watch.util.network.DownloadImageTask;
import com.zenlabex.neoface.watch.util.network.HttpUtil;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils {
    /**
     * Request code given to startActivityForResult by every launch in showIntentsDialog, so
     * callers match results against it.
     */
    public static final int CROP_IMAGE = 0x21;

    /**
     * Built on first use by getImageCache and kept for the life of the process.
     */
    private static BitmapLruCache imageCache;

    private ImageUtils() {
    }

    public static Bitmap decodeBitmapFromFile(String pathName, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only width and height into options; the second decodes pixels with
        // the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        Log.d("ImageUtils", "inSampleSize " + options.inSampleSize);
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Returns 1 when the image fits, otherwise the larger rounded ratio: 2000x1500 for 500x500
     * gives round(3.0)=3 and round(4.0)=4, so 4. Rounding means a ratio of 1.4 yields 1 and 1.6
     * yields 2, and the result need not be a power of two.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Use the larger of the two ratios as inSampleSize value.
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Reads one integer EXIF tag, returning defaultValue when the tag is absent; an unreadable
     * file raises a RuntimeException wrapping the IOException.
     */
    public static int getAttributeIntValue(String pathName, String attributeName, int defaultValue) {
        try {
            return new ExifInterface(pathName).getAttributeInt(attributeName, defaultValue);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stream form of the above; this method does not close the stream.
     */
    public static int getAttributeIntValue(InputStream inputStream, String attributeName, int defaultValue) {
        try {
            return new ExifInterface(inputStream).getAttributeInt(attributeName, defaultValue);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delegates to FileUtil.getPath and logs the input and output.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String path = FileUtil.getPath(context, contentUri);
        Log.d("GET REAL PATH", "In uri: " + contentUri + " , out uri: " + path);
        return path;
    }

    /**
     * Pixels come from the path inputFile and orientation from inputStream, so both must refer to
     * the same image; a null stream returns null before decoding.
     */
    public static Bitmap decodeAndRotateBitmap(String inputFile, InputStream inputStream, int reqWidth, int reqHeight) {
        if (inputStream == null)
            return null;

        Bitmap decodedBitmap = decodeBitmapFromFile(inputFile, reqWidth, reqHeight);

        // A missing tag yields 0, and any code without a matching constant, such as the mirrored
        // orientations, maps to Rotate_0 and leaves the bitmap unrotated.
        Orientation orientation = Orientation.getByKey(getAttributeIntValue(inputStream, ExifInterface.TAG_ORIENTATION, 0));


        if (Orientation.Rotate_0 != orientation) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation.getRotate());

            Log.d("ImageUtils", "bitmap.getWidth() " + decodedBitmap.getWidth() +
                    ", bitmap.getHeight() " + decodedBitmap.getHeight());

            // Builds a new bitmap with the rotation applied; at 90 or 270 degrees width and height
            // swap.
            decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(),
                    matrix, false);
        }

        System.gc();
        return decodedBitmap;
    }

    /**
     * The stream is opened twice because the bounds pass consumes it. Each stream is closed after
     * its pass. Any failure is rethrown as RuntimeException.
     */
    public static Bitmap decodeBitmapFromFile(Context ctx, Uri path, int reqWidth, int reqHeight) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            try (InputStream bounds = ctx.getContentResolver().openInputStream(path)) {
                BitmapFactory.decodeStream(bounds, null, options);
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;

            try (InputStream pixels = ctx.getContentResolver().openInputStream(path)) {
                return BitmapFactory.decodeStream(pixels, null, options);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void cropImage(Activity ctx, Uri image, Uri croppedImage, DialogInterface.OnCancelListener onCancelListener) {
        Log.d("--- CROP IMAGE ----", "Image URI: " + image + " , CROPPED URI: " + croppedImage);

        PreferenceUtil.getPreferences(ctx, true).getString("MobileClient.SearchSubjectImageSize", "512");

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        // Generic crop action for any image type with scaling on; when croppedImage is given the
        // cropper writes its output there.
        cropIntent.setDataAndType(image, "image/*");
        cropIntent.putExtra("scale", true);

        if (croppedImage != null) {
            cropIntent.putExtra("output", croppedImage);
        }

        // Passing true lets a single matching cropper start without a chooser.
        showIntentsDialog(ctx, cropIntent, ctx.getString(R.string.crop_image),
                ctx.getString(R.string.cant_crop_image), true, onCancelListener, null);
    }

    public static void showIntentsDialog(final Activity ctx, Intent intent, String dialogTitle, String notFoundMsg,
                                         boolean autoStartIfOneIntent, DialogInterface.OnCancelListener onCancelListener,
                                         IntentFilter intentFilter) {
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);

        // The optional filter prunes resolved activities before they are counted, so filtered-out
        // apps neither appear nor auto-start.
        if (intentFilter != null) {
            list = intentFilter.filter(list);
        }

        int size = list.size();

        // With no handler the dialog ignores back presses, and its done button calls cancel, which
        // still runs onCancelListener.
        if (size == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(notFoundMsg);
            builder.setCancelable(false);
            builder.setOnCancelListener(onCancelListener);

            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();

            alert.show();
        } else if (size == 1 && autoStartIfOneIntent) {
            ResolveInfo res = list.get(0);
            // Binds the intent to the one resolved activity so no system chooser appears.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            ctx.startActivityForResult(intent, CROP_IMAGE);
        } else {
            final ArrayList<IntentOption> intentOptions = new ArrayList<IntentOption>();

            for (final ResolveInfo res : list) {
                final IntentOption option = new IntentOption();
                option.title = ctx.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                option.icon = ctx.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);

                // Each option gets its own copy of the intent, so setting its component leaves the
                // others and the caller's intent untouched.
                option.appIntent = new Intent(intent);
                option.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intentOptions.add(option);
            }

            IntentOptionAdapter adapter = new IntentOptionAdapter(ctx.getApplicationContext(), intentOptions);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(dialogTitle);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // item is the clicked row index, in the order options were added.
                    ctx.startActivityForResult(intentOptions.get(item).appIntent, CROP_IMAGE);
                }
            });

            if (onCancelListener != null)
                builder.setOnCancelListener(onCancelListener);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Lets callers narrow the activity list in showIntentsDialog; the returned list replaces the
     * original.
     */
    public static interface IntentFilter {
        List<ResolveInfo> filter(List<ResolveInfo> list);
    }

    /**
     * Maps EXIF orientation codes to the rotation in degrees applied in decodeAndRotateBitmap.
     */
    public enum Orientation {
        Rotate_0(ExifInterface.ORIENTATION_NORMAL, 0), Rotate_90(ExifInterface.ORIENTATION_ROTATE_90, 90),
        Rotate_180(ExifInterface.ORIENTATION_ROTATE_180, 180),
        Rotate_270(ExifInterface.ORIENTATION_ROTATE_270, 270);

        private final int exifKey;

        private final float rotate;

        private Orientation(int exifKey, float rotate) {
            this.exifKey = exifKey;
            this.rotate = rotate;
        }

        public int getExifKey() {
            return exifKey;
        }

        public float getRotate() {
            return rotate;
        }

        /**
         * Linear scan over the four constants; an unknown code falls back to Rotate_0.
         */
        public static Orientation getByKey(int exifKey) {
            Orientation returnObject = Rotate_0;

            for (Orientation item : Orientation.values()) {
                if (exifKey == item.getExifKey()) {
                    returnObject = item;
                    break;
                }
            }

            return returnObject;
        }
    }

    public static void getImage(Context context, String url, String key, DownloadImageTask.ResultHandler resultHandler,
                                AbstractNetworkTask.ErrorHandler errorHandler) {
        getImage(context, url, key, resultHandler, errorHandler, null, null);
    }

    public static void getImage(Context context, String url, String key, DownloadImageTask.ResultHandler resultHandler,
                                AbstractNetworkTask.ErrorHandler errorHandler, List<Pair<String, String>> params) {
        getImage(context, url, key, resultHandler, errorHandler, null, params);
    }

    /**
     * Synchronized so concurrent first calls build a single cache; later calls ignore context. The
     * memory budget is a ninth of the maximum heap in KB, e.g. 65536 KB gives 7281 KB, and the
     * disk tier keeps at most 99 files.
     */
    private static synchronized BitmapLruCache getImageCache(Context context) {
        if (imageCache == null) {
            int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
            int memorySize = maxMemoryKb / 9;
            imageCache = new BitmapLruCache(context, memorySize, 99);
        }
        return imageCache;
    }

    public static void getImage(final Context context, final String url, final String key,
                                final DownloadImageTask.ResultHandler resultHandler, final AbstractNetworkTask.ErrorHandler errorHandler,
                                final AbstractNetworkTask.LoadProgressListener loadProgressListener, final List<Pair<String, String>> params) {
        // Joins url and key with '-', the same form loadImage stores under.
        final String keyValue = url + "-" + key;
        if (getImageCache(context).contains(keyValue, null)) {
            Log.d(ImageUtils.class.getSimpleName(), "Cache contains image, try to get image from cache, " + keyValue);
            // contains with null checks memory then disk; the lookup, which may decode a disk
            // file, runs off the main thread, and onPostExecute handles the result on the main
            // thread.
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params1) {
                    Bitmap result;
                    try {
                        Log.d(ImageUtils.class.getSimpleName(), "Try to load image from cache, " + keyValue);
                        result = getImageCache(context).getBitmap(keyValue);
                    } catch (Exception e) {
                        Log.w(getClass().getSimpleName(), e.getMessage());
                        result = null;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Bitmap image) {
                    try {
                        // A null result, from a failed read or a file gone since the contains
                        // check, falls back to a network download.
                        if (image == null) {
                            Log.d(ImageUtils.class.getSimpleName(), "image from cache is null " + keyValue);
                            loadImage(context, url, key, resultHandler, loadProgressListener, errorHandler, false, params);
                        } else {
                            Log.d(ImageUtils.class.getSimpleName(), "Call result handler for bitmap " + keyValue);
                            super.onPostExecute(image);
                            resultHandler.processResult(image);
                        }
                    } catch (Exception e) {
                        // Exceptions from starting the download or from the result handler go to
                        // errorHandler.
                        processError(errorHandler, e);
                    }
                }
            }.execute();
        } else {
            loadImage(context, url, key, resultHandler, loadProgressListener, errorHandler, false, params);
        }
    }

    public static void executeTask(AsyncTask asyncTask, Object[] params) {
        // From Honeycomb on, tasks run on the shared thread pool in parallel; earlier versions use
        // plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else
            asyncTask.execute(params);
    }

    private static void processError(AbstractNetworkTask.ErrorHandler errorHandler, Exception e) {
        // Forwards only the message; with no handler the error is dropped.
        if (errorHandler != null) {
            errorHandler.processError(e.getMessage());
        }
    }

    private static void loadImage(final Context context, final String url, final String key,
                                  final DownloadImageTask.ResultHandler resultHandler,
                                  final AbstractNetworkTask.LoadProgressListener loadProgressListener, final AbstractNetworkTask.ErrorHandler errorHandler,
                                  final boolean retry, final List<Pair<String, String>> params) {
        // Trims the memory cache first if free heap is under 2 MB, before a new bitmap arrives.
        getImageCache(context).checkMemory();

        Log.d(ImageUtils.class.getSimpleName(), "Try to load bitmap from server " + key);
        StringBuilder requestParams = new StringBuilder();

        // Joins pairs as name=value with '&', e.g. (a,1),(b,2) gives a=1&b=2; the '&' left after
        // the last pair is removed.
        if (params != null && !params.isEmpty()) {
            for (Pair<String, String> pair : params) {
                requestParams.append(pair.first).append("=").append(pair.second).append("&");
            }
            requestParams.deleteCharAt(requestParams.length() - 1);
        }

        // The request URL is HttpUtil.getUrlWithKey for url/key, with the parameter string
        // appended after an '&' when it is not empty.
        new DownloadImageTask(context, new DownloadImageTask.ResultHandler() {
            @Override
            public void processResult(Bitmap bitmap) throws Exception {
                if (bitmap == null) {
                    Log.d(ImageUtils.class.getSimpleName(), "Loaded bitmap from server is null " + key);
                    // With retry set, a null bitmap triggers one more attempt with retry false, so
                    // it repeats at most once; otherwise the error handler, if any, gets a
                    // localized message.
                    if (retry) {
                        loadImage(context, url, key, resultHandler, loadProgressListener, errorHandler, false, params);
                    } else if (errorHandler != null) {
                        errorHandler.processError(context.getString(R.string.cant_upload_photo));
                    }
                } else {
                    Log.d(ImageUtils.class.getSimpleName(), "Put bitmap to chache, and process result " + key);
                    // Stored only in memory, under the url-key form getImage looks up; it reaches
                    // disk once evicted or removed.
                    getImageCache(context).put(url + "-" + key, bitmap);
                    resultHandler.processResult(bitmap);
                }
            }
        }, errorHandler, loadProgressListener).executeTask(new String[]{HttpUtil.getUrlWithKey(context, url + "/" + key) +
                (requestParams.length() == 0 ? "" : ("&" + requestParams.toString()))});
    }
}
