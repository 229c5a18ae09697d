/* Stand-in for OkGo's PostRequest (com.lzy.okgo.request), which no registry serves: a POST with
 * either a JSON text body (upJson) or form params (multipart when a file is among them), handed to
 * OkHttp asynchronously; the callback runs on the Android main thread. A 2xx answer goes to
 * onSuccess with its body, anything else (error status, failure to connect, a URL that can't be
 * parsed) to onError; nothing is thrown to the caller. */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest<T> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String url;
    private Object tag;
    private String json;
    private HttpParams params;

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostRequest<T> upJson(String json) {
        this.json = json;
        return this;
    }

    public PostRequest<T> params(HttpParams params) {
        this.params = params;
        return this;
    }

    public void execute(final StringCallback callback) {
        Request request;
        try {
            HttpUrl target = OkGo.target(url);
            if (target == null) {
                deliver(callback, false, null);
                return;
            }
            RequestBody body;
            if (json != null) {
                body = RequestBody.create(JSON, json);
            } else if (params != null) {
                body = params.toRequestBody();
            } else {
                body = RequestBody.create(null, new byte[0]);
            }
            request = new Request.Builder().url(target).tag(tag).post(body).build();
        } catch (RuntimeException e) {
            deliver(callback, false, null);
            return;
        }
        OkGo.client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, false, null);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    String text = response.body() != null ? response.body().string() : "";
                    deliver(callback, response.isSuccessful(), text);
                } catch (IOException e) {
                    deliver(callback, false, null);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliver(final StringCallback callback, final boolean ok, final String body) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSuccess(new Response<>(body));
                } else {
                    callback.onError(new Response<>(body));
                }
            }
        });
    }
}
