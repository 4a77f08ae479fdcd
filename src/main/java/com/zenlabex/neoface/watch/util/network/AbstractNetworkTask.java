/*
 * Runs one network request on an AsyncTask background thread and turns its outcome into a single
 * callback on the UI thread: the result handler on success, or the error handler with a message on
 * failure. Subclasses implement doRequest, and doInBackground calls it. If doRequest throws
 * ResponseCodeException, doInBackground logs in again and retries once. Any failure is stored in a
 * private field, and onPostExecute reads it to choose between processResult and processException.
 * Subclasses override those two methods to check replies or change messages. Progress values pass
 * through onProgressUpdate to an optional listener, and callers start the task with executeTask.
 */
package com.zenlabex.neoface.watch.util.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zenlabex.neoface.watch.ResponseCodeException;
import com.zenlabex.neoface.watch.util.NotificationUtils;

import org.apache.http.HttpStatus;
import org.json.JSONException;

public abstract class AbstractNetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected LoadProgressListener<Progress> loadProgressListener;
    protected ResultHandler<Result> resultHandler;
    protected ErrorHandler errorHandler;
    protected Params[] params;
    protected Context context;
    /**
     * Failure of the current attempt; null means success, and onPostExecute uses this to pick its
     * branch.
     */
    private Exception exception;

    /**
     * Raw-typed no-op handlers stand in for a null handler, so later calls need no null checks.
     */
    public static ResultHandler emptyResultHandler = new ResultHandler() {
        public void processResult(Object result) {
        }
    };
    public static ErrorHandler emptyErrorHandler = new ErrorHandler() {
        public void processError(String error) {
        }
    };

    protected AbstractNetworkTask(Context context, ResultHandler<Result> resultHandler, ErrorHandler errorHandler) {
        this(context, resultHandler, errorHandler, null);
    }

    protected AbstractNetworkTask(Context context, ResultHandler<Result> resultHandler, ErrorHandler errorHandler,
            LoadProgressListener loadProgressListener) {
        // Null handlers are replaced by the no-ops, but the progress listener may stay null, which
        // is why onProgressUpdate checks it.
        this.errorHandler = errorHandler == null ? emptyErrorHandler : errorHandler;
        this.resultHandler = resultHandler == null ? emptyResultHandler : resultHandler;
        this.loadProgressListener = loadProgressListener;
        this.context = context;
    }

    @Override
    protected Result doInBackground(Params[] params) {
        this.params = params;
        Result result = null;
        // Trace: attempt 0 throws ResponseCodeException, so reLogin runs and attempt 1 follows; if
        // that also throws, it is stored and the loop ends with a null result.
        int maxAttempts = 2;
        for (int i = 0; i < maxAttempts; i++) {
            try {
                // Cleared on each attempt so that only the last attempt's failure reaches
                // onPostExecute.
                exception = null;
                result = doRequest(params);
                return result;
            } catch (ResponseCodeException e) {
                if (i + 1 == maxAttempts) {
                    exception = e;
                } else {
                    try {
                        HttpUtil.reLogin(context);
                    } catch (Exception reLoginError) {
                        // a failed re-login still leaves the next attempt
                    }
                }
            } catch (Exception e) {
                // Any other exception ends the task at once, without re-login or retry.
                exception = e;
                return result;
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
        if (loadProgressListener != null) {
            // Only the first value is forwarded, so callers must publish at least one value.
            loadProgressListener.onLoad(values[0]);
        }
    }

    protected abstract Result doRequest(Params... params) throws Exception;

    @Override
    protected void onPostExecute(Result result) {
        if (exception != null) {
            processException(exception);
        } else {
            try {
                processResult(result);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Can't process result", e);
                processException(e);
            }
        }
    }

    public void executeTask(Params... params) {
        // From Honeycomb on, uses the shared thread pool so tasks run in parallel instead of on
        // the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }

    protected void processResult(Result result) throws Exception {
        resultHandler.processResult(result);
    }

    protected void processException(Exception e) {
        if (e instanceof ResponseCodeException) {
            int code = ((ResponseCodeException) e).getCode();
            // Code 102 opens a dialog instead of calling the error handler, and unlisted codes
            // keep their number, e.g. 404 gives "Unexpected server response: 404".
            switch (code) {
            case 100:
                errorHandler.processError("Incorrect login or password");
                break;
            case 102:
                NotificationUtils.createUserDeleteDialog(context);
                break;
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
                errorHandler.processError("-1 " + e);
                break;
            case HttpStatus.SC_UNAUTHORIZED:
                errorHandler.processError("Authorization failed");
                break;
            default:
                errorHandler.processError("Unexpected server response: " + code);
                break;
            }
        } else {
            // JSON parse failures get their own message; all other exceptions are reported as "-1
            // " followed by the exception text.
            if (e instanceof JSONException) {
                errorHandler.processError("Can't parse server response: \n" + e);
            } else {
                errorHandler.processError("-1 " + e);
            }
        }
    }

    public static interface ErrorHandler {
        public void processError(String error);
    }

    public static interface ResultHandler<Result> {
        public void processResult(Result result) throws Exception;
    }

    public static interface LoadProgressListener<Progress> {
        public void onLoad(Progress load);
    }
}
