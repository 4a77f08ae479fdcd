/*
 * Downloads one image as a Bitmap in the background. The source is either a full http URL or a
 * relative path that HttpUtil turns into a keyed URL. Server response-code errors keep the base
 * mapping, while any other failure is reported as a download error. Progress values go to the
 * optional listener.
 */
package com.zenlabex.neoface.watch.util.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.zenlabex.neoface.watch.ResponseCodeException;
import com.zenlabex.neoface.watch.util.ValueUtils;

import java.net.URL;

public class DownloadImageTask extends AbstractNetworkTask<String, Integer, Bitmap> {
    private int SIZE = 99;

    /**
     * Inside this class, ResultHandler resolves to the nested Bitmap interface, so only Bitmap
     * handlers are accepted.
     */
    public DownloadImageTask(Context context, ResultHandler onResult, ErrorHandler onError,
            LoadProgressListener onLoadProgress) {
        super(context, onResult, onError, onLoadProgress);
    }

    public DownloadImageTask(Context context, ResultHandler onResult) {
        this(context, onResult, null, null);
    }

    public DownloadImageTask(Context context, ResultHandler onResult, LoadProgressListener onLoadProgress) {
        this(context, onResult, null, onLoadProgress);
    }

    @Override
    protected void processException(Exception e) {
        // Response-code errors go to the base mapping; everything else gets a download-specific
        // prefix.
        if (e instanceof ResponseCodeException) {
            super.processException(e);
        } else {
            errorHandler.processError("Can't download image: \n" + e);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (loadProgressListener != null) {
            loadProgressListener.onLoad(values[0]);
        }
    }

    @Override
    protected Bitmap doRequest(String... params) throws Exception {
        Log.d(getClass().getSimpleName(), "Load image: " + params[0]);
        // A blank path makes no request, and the result handler then receives null.
        if (ValueUtils.isBlank(params[0])) {
            return null;
        }
        String url = params[0];
        // Only params[0] is used, and anything not starting with "http" (which includes "https")
        // counts as a relative path.
        if (!url.startsWith("http")) {
            url = HttpUtil.getUrlWithKey(context, url);
        }
        URL myUrl = new URL(url);
        return HttpUtil.getBitmap(context, myUrl);
    }

    public static interface ResultHandler extends AbstractNetworkTask.ResultHandler<Bitmap> {
        public void processResult(Bitmap result) throws Exception;
    }
}
