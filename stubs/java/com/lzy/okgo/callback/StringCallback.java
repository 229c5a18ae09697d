/* Stand-in for OkGo's StringCallback (com.lzy.okgo.callback), which no registry serves: receives
 * a request's outcome on the main thread; onSuccess for an HTTP 2xx answer with its body as text,
 * onError for anything else (error status, no connection, a URL that can't be parsed). */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {

    public abstract void onSuccess(Response<String> response);

    public void onError(Response<String> response) {
    }
}
