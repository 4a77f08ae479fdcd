/*
 * Gets a picture from the in-app camera screen or a gallery pick, downloads it first when the
 * picked URI is http or https, starts a crop step, and shows a decoded bitmap scaled to the
 * display in the layout's imageView. Results come back through onActivityResult. It stores the
 * source in imageCaptureUri, points currentUri at the picture, makes a new crop target in
 * imageCroppedUri and starts cropping, and its finally block then tries to show the matching URI.
 * isCropStarted is saved across recreation together with currentUri and imageCroppedUri, so
 * onPostCreate can show the picture again and restart the crop. Temporary files go into cacheDir,
 * which initCache sets.
 */
package com.zenlabex.neoface.watch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import com.zenlabex.neoface.watch.util.FileUtil;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.image.ImageUtils;
import com.zenlabex.neoface.watch.util.network.HttpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public abstract class AbstractGetImageActivity extends FontActivity implements OnCancelListener {

    /**
     * Bundle key under which currentUri is saved and read back.
     */
    protected static final String IMAGE = "IMAGE";

    /**
     * Bundle key for isCropStarted.
     */
    protected static final String CROP_STARTED = "CROP_STARTED";

    /**
     * Bundle key for imageCroppedUri.
     */
    private static final String CROPPED_IMAGE = "CROPPED_IMAGE";

    /**
     * Request codes matched in the same switch as ImageUtils.CROP_IMAGE in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;

    private static final int SELECT_FILE = 2;

    private static final int REQUEST_APP_CAMERA = 3;

    private static final int REQUEST_CODE_CAMERA = 4;

    /**
     * Uses the runtime subclass name, so each subclass logs under its own tag.
     */
    private final String TAG = getClass().getSimpleName();

    private File cacheDir;

    /**
     * Last decoded bitmap, null until a picture has been shown; onActivityResult checks this to
     * close the screen when the first pick is canceled.
     */
    private Bitmap image;
    protected Uri currentUri;
    /**
     * Source URI used for cropping and display; most paths set it through setImageCaptureUri, and
     * setImage overwrites it with whatever URI it shows.
     */
    private Uri imageCaptureUri;
    /**
     * File URI the crop screen writes its result to; it becomes currentUri when the crop succeeds.
     */
    private Uri imageCroppedUri;
    protected boolean isCropStarted = false;
    private boolean deleteOriginal = false;

    /**
     * Given to the crop step so that canceling it only clears the crop flag, while canceling the
     * selection dialog goes to onCancel and finishes the activity.
     */
    private OnCancelListener cropCancelListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            onCropEnd();
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onRestoreInstanceState runs before onPostCreate, so imageCroppedUri is already restored
        // when the crop restarts from the saved currentUri shown here.
        if (savedInstanceState != null) {
            setImage((Uri) savedInstanceState.getParcelable(IMAGE));
            isCropStarted = savedInstanceState.getBoolean(CROP_STARTED);
            if (isCropStarted) {
                startCrop();
            }
        }
    }

    /**
     * Google Photos URIs are turned into another URI by FileUtil before they are stored; null and
     * all other URIs are stored unchanged.
     */
    public void setImageCaptureUri(final Uri imageCaptureUri) {
        if (imageCaptureUri != null && FileUtil.isGooglePhotosUri(imageCaptureUri)) {
            this.imageCaptureUri = FileUtil.getUriFromGoogleProvider(imageCaptureUri);
        } else {
            this.imageCaptureUri = imageCaptureUri;
        }
    }

    protected void initCache() {
        // Uses the external storage root when it is mounted and the app's internal cache
        // otherwise, inside a subfolder named by the neo_face string.
        File cache = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory()
                : getCacheDir();
        cacheDir = new File(cache, getString(R.string.neo_face));
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            Log.d(getClass().getSimpleName(), "Make cache dir");
        }
    }

    /**
     * Hook called after the back press; it does nothing here.
     */
    protected void deleteFiles() {
    }

    /**
     * Shows a two-choice dialog, camera or gallery, and cancelling it finishes the activity
     * through onCancel.
     */
    protected void selectImage() {
        final CharSequence[]
                items
                = {
                getString(R.string.camera), getString(R.string.gallery)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Capture image");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by label: index 0 opens MediaActivity for
                // REQUEST_CODE_CAMERA, index 1 opens the system gallery picker for SELECT_FILE.
                if (items[item].equals(items[0])) {
                    Intent intent = MediaActivity.intent(AbstractGetImageActivity.this);
                    try {
                        startActivityForResult(intent, REQUEST_CODE_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Can't take photo", e);
                        NotificationUtils.createToast(AbstractGetImageActivity.this, "Unexpected error");
                    }
                } else if (items[item].equals(items[1])) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select file"), SELECT_FILE);
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.setOnCancelListener(this).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the URIs and the crop flag survive recreation. The decoded bitmap is rebuilt from
        // the URI.
        outState.putParcelable(IMAGE, currentUri);
        outState.putBoolean(CROP_STARTED, isCropStarted);
        outState.putParcelable(CROPPED_IMAGE, imageCroppedUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            currentUri = (Uri) savedInstanceState.getParcelable(IMAGE);
            isCropStarted = savedInstanceState.getBoolean(CROP_STARTED);
            imageCroppedUri = (Uri) savedInstanceState.getParcelable(CROPPED_IMAGE);
        }
    }

    /**
     * For example, a gallery pick comes back as SELECT_FILE. Its URI goes into imageCaptureUri,
     * the crop starts (after a download for http URIs), and the finally block calls setImage with
     * that URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("-----ERROR-------", "Request code:" + requestCode + ", Result code: " + resultCode);
        Uri toImageUri = null;
        boolean isCamera = false;
        if (resultCode == RESULT_OK) {
            try {
                switch (requestCode) {
                // Adds the captured file to MediaStore along with its EXIF rotation, then uses the
                // returned content URI for cropping and display.
                case REQUEST_CAMERA:
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, imageCaptureUri.getPath());
                    values.put(MediaStore.Images.Media.IS_PRIVATE, 0);
                    ImageUtils.Orientation
                            origOrientation
                            = ImageUtils.Orientation
                            .getByKey(ImageUtils.getAttributeIntValue(provideInputSource(imageCaptureUri), "Orientation",
                                    0));
                    Log.d(IMAGE, "ORIGINAL ORIENTATION: " + origOrientation);
                    values.put(MediaStore.Images.Media.ORIENTATION, (int) origOrientation.getRotate());
                    setImageCaptureUri(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
                    currentUri = imageCaptureUri;
                    toImageUri = imageCaptureUri;
                    imageCroppedUri = createTempFileUri();
                    startCrop();
                    break;
                case SELECT_FILE:
                    setImageCaptureUri(data.getData());
                    toImageUri = imageCaptureUri;
                    loadFileIfNeededAndStartCrop(imageCaptureUri);
                    break;
                // The crop screen's result: the cropped file becomes the current picture.
                case ImageUtils.CROP_IMAGE:
                    toImageUri = imageCroppedUri;
                    currentUri = imageCroppedUri;
                    onCropEnd();
                    break;
                case REQUEST_APP_CAMERA:
                    toImageUri = this.imageCaptureUri;
                    break;
                // MediaActivity returns two URIs. The file URI goes to display through
                // setImageFromCamera, and the content URI is the crop source.
                case REQUEST_CODE_CAMERA:
                    toImageUri = MediaActivity.getUri(data);
                    imageCaptureUri = MediaActivity.getContentUri(data);
                    isCamera = true;
                    setImageCaptureUri(imageCaptureUri);
                    currentUri = imageCaptureUri;
                    imageCroppedUri = createTempFileUri();
                    startCrop();
                    break;
                }
            } finally {
                if (isCamera) {
                    setImageFromCamera(toImageUri);
                } else {
                    setImage(toImageUri);
                }
            }
        } else if (resultCode == RESULT_CANCELED && (requestCode == SELECT_FILE || requestCode == REQUEST_CODE_CAMERA) && image == null) {
            finish();
        } else if (resultCode == RESULT_CANCELED && requestCode == ImageUtils.CROP_IMAGE) {
            // user backed out of the cropping page
            onCropEnd();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns null when the URI cannot be opened, instead of throwing.
     */
    private InputStream provideInputSource(Uri uri) {
        InputStream source = null;
        try {
            source = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return source;
    }

    private void loadFileIfNeededAndStartCrop(final Uri uri) {
        // The "http" prefix covers both http and https schemes.
        if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The download and file write run off the main thread. The temporary file URI is
            // created there as well.
            new AsyncTask<Void, Void, Uri>() {
                @Override
                protected Uri doInBackground(Void... params) {
                    try {
                        Uri tmpFile = createTempFileUri();
                        Bitmap bitmap = HttpUtil.getBitmap(AbstractGetImageActivity.this, new URL(uri.toString()));
                        FileUtil.saveBitampToFile(bitmap, new File(tmpFile.getPath()));
                        return tmpFile;
                    } catch (Exception e) {
                        Log.d(AbstractGetImageActivity.class.getName(), e.getMessage(), e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Uri tmpFile) {
                    // The dialog is not cancelable, so it must be dismissed on failure as well.
                    // Download errors are only logged. The picture is shown and cropped on the
                    // main thread.
                    progressDialog.dismiss();
                    if (tmpFile != null) {
                        setImageCaptureUri(tmpFile);
                        currentUri = imageCaptureUri;
                        imageCroppedUri = createTempFileUri();
                        setImage(imageCaptureUri);
                        startCrop();
                    }
                }
            }.execute();
        } else {
            // Local URIs are cropped right away. They are displayed by the finally block in
            // onActivityResult.
            imageCroppedUri = createTempFileUri();
            currentUri = imageCaptureUri;
            startCrop();
        }
    }

    /**
     * Clears the crop flag. Called on a successful crop result, on backing out of the crop page,
     * and when the crop is cancelled.
     */
    protected void onCropEnd() {
        isCropStarted = false;
    }

    /**
     * The flag is set before the crop is tried, so a recreation during the crop restarts it.
     */
    private void startCrop() {
        isCropStarted = true;
        try {
            ImageUtils.cropImage(this, imageCaptureUri, imageCroppedUri, cropCancelListener);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Names the file after the current time in milliseconds, e.g. "tmp" + millis + ".png", inside
     * cacheDir.
     */
    protected Uri createTempFileUri() {
        return Uri.fromFile(new File(cacheDir, "tmp" + String.valueOf(System.currentTimeMillis()) + ".png"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        deleteFiles();
    }

    /**
     * The target size is the full display width and the display height minus the header. For a
     * 1080x1920 display with a 168px header that is 1080x1752. If decoding throws, image keeps its
     * previous bitmap, and that bitmap is set again.
     */
    protected void setImage(final Uri uri) {
        setImageCaptureUri(uri);

        if (imageCaptureUri != null) {
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight() - getResources().getDimensionPixelSize(R.dimen.header_height);

            ImageView imageView = (ImageView) findViewById(R.id.imageView);

            try {
                String imagePath = ImageUtils.getRealPathFromURI(this, imageCaptureUri);
                image = ImageUtils.decodeAndRotateBitmap(imagePath, provideInputSource(imageCaptureUri), width, height);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                NotificationUtils.createToast(this, R.string.image_set_problem);
            }

            if (image != null) {
                imageView.setImageBitmap(image);
            }
        }
    }

    /**
     * The URI's string is treated as a file path. FileProvider wraps that path under the app's
     * authority to open the stream, and the raw path is also passed for rotation.
     */
    protected void setImageFromCamera(final Uri uri) {
        setImageCaptureUri(uri);

        if (imageCaptureUri != null) {
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight() - getResources().getDimensionPixelSize(R.dimen.header_height);

            ImageView imageView = (ImageView) findViewById(R.id.imageView);

            try {
                Uri uriForFile = FileProvider
                        .getUriForFile(this, "com.zenlabex.neoface.watch.provider", new File(uri.toString()));
                image = ImageUtils.decodeAndRotateBitmap(uri.toString(), provideInputSource(uriForFile), width, height);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
                NotificationUtils.createToast(this, R.string.image_set_problem);
            }

            if (image != null) {
                imageView.setImageBitmap(image);
            }
        }
    }

    /**
     * Fires when the selection dialog is cancelled and closes the screen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
