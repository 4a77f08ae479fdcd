/*
 * Uploads a multipart form POST built from named values added with addParam before the task runs;
 * params[0] at execution is the URL. Uri values are decoded into a bitmap bounded by a size from
 * preferences, re-encoded as JPEG and wrapped in FileContentBody. String values become text parts.
 * Each body reports its progress to this task, whose publishProgress passes percentages on to the
 * LoadProgressListener. The server's JSON reply reaches the result handler only when its Success
 * field is true.
 */
package com.zenlabex.neoface.watch.util.network;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.ValueUtils;
import com.zenlabex.neoface.watch.util.image.ImageUtils;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class FormFileTask extends AbstractNetworkTask<Object, Integer, String>
        implements FileContentBody.UploadProgressListener {
    /**
     * Form fields filled by addParam; as a HashMap, it does not keep the order in which fields
     * were added.
     */
    private Map<String, Object> paramsToSend = new HashMap<String, Object>();

    public FormFileTask(Context context, AbstractNetworkTask.ResultHandler<String> onResult, ErrorHandler onError,
            LoadProgressListener<Integer> onLoadProgress) {
        super(context, onResult, onError, onLoadProgress);
    }

    @Override
    protected String doRequest(Object[] params) throws Exception {
        // Missing URL or no form fields fail the task, which the base class reports as "-1 "
        // followed by the exception.
        if (ValueUtils.isBlank(params) || paramsToSend.isEmpty()) {
            throw new RuntimeException("Incorrect parameters length");
        }
        Log.d(getClass().getSimpleName(), "Upload file: " + params[0]);
        String url = (String) params[0];
        if (ValueUtils.isBlank(url)) {
            return null;
        }
        if (!url.startsWith("http")) {
            url = HttpUtil.getUrlWithKey(context, url);
        }
        HttpPost httpPost = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity();
        // The preference string, default "512", is parsed as an int and passed as both bounds; a
        // non-numeric value fails the task.
        int size = Integer.parseInt(PreferenceUtil.getPreferences(context, true).getString("MobileClient.SearchSubjectImageSize", "512"));
        boolean isImageCorrect = true;
        for (Map.Entry<String, Object> entry : paramsToSend.entrySet()) {
            if (entry.getValue() instanceof Uri) {
                Uri uri = (Uri) entry.getValue();
                Bitmap bitmap = ImageUtils.decodeAndRotateBitmap(ImageUtils.getRealPathFromURI(context, uri),
                        provideInputSource(uri), size, size);

                // An image that can't be decoded is left out of the form, but the request still
                // goes out and a toast tells the user.
                if (bitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 100; the resulting bytes go through FileContentBody so that
                    // writing them reports progress.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] bitmapdata = baos.toByteArray();
                    ByteArrayBody fb = new FileContentBody(bitmapdata, uri.getLastPathSegment(),
                            this);
                    entity.addPart(entry.getKey(), fb);
                } else {
                    Log.e(getClass().getSimpleName(), "Image is null: " + uri);
                    isImageCorrect = false;
                }
            } else if (entry.getValue() instanceof String) {
                entity.addPart(entry.getKey(), new StringBody((String) entry.getValue()));
            } else {
                Log.e(getClass().getSimpleName(), "Unknown value type " + entry.getValue());
                // Any value that is neither Uri nor String aborts the whole upload.
                throw new RuntimeException("Unknown value type " + entry.getValue());
            }
        }
        if (!isImageCorrect) {
            NotificationUtils.createToast(context, R.string.cant_upload_photo);
        }
        BufferedHttpEntity httpEntity = new BufferedHttpEntity(entity);
        httpPost.setEntity(httpEntity);
        return HttpUtil.request(context, httpPost);
    }

    /**
     * Must be called before executeTask, since doRequest reads the map on the background thread;
     * reusing a name replaces its earlier value.
     */
    public FormFileTask addParam(String paramName, Object paramValue) {
        paramsToSend.put(paramName, paramValue);
        return this;
    }

    @Override
    protected void processResult(String result) throws Exception {
        // A blank reply calls neither handler.
        if (ValueUtils.isBlank(result)) {
            return;
        }
        JSONObject jsonObject = new JSONObject(result);
        // A missing Success field reads as false, so such replies go to the error handler; a
        // missing Message is sent as an empty string.
        boolean isSuccess = jsonObject.optBoolean("Success");
        if (!isSuccess) {
            String message = jsonObject.optString("Message");
            Log.e(getClass().getSimpleName(), message);
            errorHandler.processError(message);
        } else {
            super.processResult(result);
        }
    }

    public interface ResultHandler extends AbstractNetworkTask.ResultHandler<String> {
        public void processResult(String result) throws Exception;
    }

    @Override
    public void publishProgress(int load) {
        super.publishProgress(load);
    }

    // Opens a stream for the given content URI, or returns null if it can't be opened
    private InputStream provideInputSource(Uri uri) {
        // A null stream is passed on to the image decoder, which then gets only the path.
        try {

            ContentResolver cr = context.getContentResolver();
            return cr.openInputStream(uri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }
}
