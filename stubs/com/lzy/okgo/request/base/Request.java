// Small stand-in for the OkGo HTTP library (com.lzy.okgo), written for this app over OkHttp.
// Called members only.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * One request being set up. R is the concrete request type, left raw on purpose: tag() and
 * params() then return the raw GetRequest / PostRequest, which the callers assign or cast freely.
 */
public abstract class Request<T, R extends Request> {

    protected final String url;
    protected Object tag;
    /** String params in the order given, as {key, value}. */
    protected final List<String[]> stringParams = new ArrayList<>();

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        // A repeated key adds a second pair, and both are sent; OkGo's params(key, value) replaces
        // the earlier value under that key unless told otherwise.
        stringParams.add(new String[]{key, value});
        return (R) this;
    }

    /** The method, URL and body of the OkHttp request; the headers are added by execute(). */
    protected abstract okhttp3.Request.Builder newBuilder();

    /**
     * Calls onStart here, then sends the request asynchronously. onSuccess or onError, then onFinish,
     * are posted to the main looper.
     */
    public void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onStart(this);

        okhttp3.Request request;
        try {
            okhttp3.Request.Builder builder = newBuilder().tag(tag);
            for (Map.Entry<String, String> header : OkGo.getInstance().getCommonHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            request = builder.build();
        } catch (RuntimeException e) {
            // e.g. a malformed URL or header: reported like a failed connection
            postError(main, callback, -1, null, e);
            return;
        }

        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(main, callback, -1, null, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postError(main, callback, response.code(), response.message(),
                                new IOException("HTTP " + response.code() + " " + response.message()));
                        return;
                    }
                    final T body;
                    try {
                        body = callback.convertResponse(response);
                    } catch (Throwable t) {
                        postError(main, callback, response.code(), response.message(), t);
                        return;
                    }
                    final Response<T> result = new Response<>(body, response.code(), response.message(), null);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                            callback.onFinish();
                        }
                    });
                } finally {
                    response.close();
                }
            }
        });
    }

    private static <T> void postError(Handler main, final Callback<T> callback, int code, String message,
                                      Throwable e) {
        final Response<T> result = new Response<>(null, code, message, e);
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(result);
                callback.onFinish();
            }
        });
    }
}
