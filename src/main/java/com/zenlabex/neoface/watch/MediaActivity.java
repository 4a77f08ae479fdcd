package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Screen without a layout that has the device's camera app take a photo into a new JPEG file of
 * the app's image folder. The file is named like the other temporary files there, so MainActivity
 * clears it later.
 */
public class MediaActivity extends Activity {

    private static final String AUTHORITY = "com.zenlabex.neoface.watch.provider";

    private static final String URI = "URI";

    private static final String CONTENT_URI = "CONTENT_URI";

    private static final String FILE_PATH = "FILE_PATH";

    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private String filePath;

    public static Intent intent(Activity activity) {
        return new Intent(activity, MediaActivity.class);
    }

    /**
     * The photo's file path as a Uri, so new File(uri.toString()) is the file.
     */
    public static Uri getUri(Intent data) {
        return data.getParcelableExtra(URI);
    }

    /**
     * The photo's FileProvider Uri.
     */
    public static Uri getContentUri(Intent data) {
        return data.getParcelableExtra(CONTENT_URI);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString(FILE_PATH);
            return;
        }
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : getCacheDir();
        File dir = new File(root, getString(R.string.neo_face));
        dir.mkdirs();
        File file = new File(dir, "tmp" + System.currentTimeMillis() + ".jpg");
        filePath = file.getAbsolutePath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, AUTHORITY, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FILE_PATH, filePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra(URI, Uri.parse(filePath));
            result.putExtra(CONTENT_URI, FileProvider.getUriForFile(this, AUTHORITY, new File(filePath)));
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
