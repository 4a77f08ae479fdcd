/*
 * Sends a POST or GET to the server, parses the reply as a JSON object and calls the result
 * handler only when its Success field is true. The method is fixed at construction, POST by
 * default. params[0] is the URL, and an optional params[1] is a list of POST parameters.
 * setTimeout sets the GET timeout. Without a given error handler, errors appear as toasts, and
 * once the task is cancelled neither results nor errors are reported.
 */
package com.zenlabex.neoface.watch.util.network;

import android.content.Context;
import android.util.Log;

import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.ValueUtils;

import java.util.List;

import org.json.JSONObject;

public class HttpAsynkTask extends AbstractNetworkTask<Object, Void, JSONObject> {
    public static final int POST = 0;
    public static final int GET = 1;

    /**
     * Used only by GET; a null value is passed to HttpUtil.get as it is.
     */
    private Integer timeout;
    private int method = POST;

    public HttpAsynkTask(Context context, ResultHandler onResult, AbstractNetworkTask.ErrorHandler onError) {
        this(context, onResult, onError, POST);
    }

    public HttpAsynkTask(Context context, ResultHandler onResult, AbstractNetworkTask.ErrorHandler onError,
            int method) {
        // A null error handler becomes the nested toast handler here, instead of the base class
        // no-op.
        super(context, onResult, onError == null ? new ErrorHandler(context) : onError);
        this.method = method;
    }

    public HttpAsynkTask(Context context, ResultHandler onResult) {
        this(context, onResult, null);
    }

    public HttpAsynkTask(Context context) {
        this(context, null);
    }

    @Override
    protected JSONObject doRequest(Object... objects) throws Exception {
        if (ValueUtils.isBlank(objects)) {
            throw new RuntimeException("Incorrect parameters length");
        }
        String url = (String) objects[0];
        if (ValueUtils.isBlank(url)) {
            return null;
        }
        if (!url.startsWith("http")) {
            url = HttpUtil.getUrlWithKey(context, url);
        }
        List paramsToSend = null;
        if (objects.length > 1) {
            // params[1] must be a List, or the cast fails and is reported as an error; GET ignores
            // it.
            paramsToSend = (List) objects[1];
        }
        return new JSONObject(method == POST ? HttpUtil.post(context, url, paramsToSend) : HttpUtil.get(context, url,
                timeout));
    }

    @Override
    protected void processResult(JSONObject result) throws Exception {
        // A null result, such as from a blank URL, and cancelled tasks end silently.
        if (result == null || isCancelled()) {
            return;
        }
        boolean isSuccess = result.optBoolean("Success");
        if (!isSuccess) {
            String message = result.optString("Message");
            Log.e(getClass().getSimpleName(), message);
            errorHandler.processError(message);
        } else {
            super.processResult(result);
        }
    }

    @Override
    protected void processException(Exception e) {
        if (!isCancelled()) {
            super.processException(e);
        }
    }

    public static interface ResultHandler extends AbstractNetworkTask.ResultHandler<JSONObject> {
        public void processResult(JSONObject result) throws Exception;
    }

    public static class ErrorHandler implements AbstractNetworkTask.ErrorHandler {
        private Context context;

        public ErrorHandler(Context context) {
            this.context = context;
        }

        @Override
        public void processError(String error) {
            NotificationUtils.createToast(context, error);
        }
    }

    /**
     * Takes effect only if called before executeTask; returns this for chaining.
     */
    public HttpAsynkTask setTimeout(Integer timeout) {
        this.timeout = timeout;
        return this;
    }
}
