/* Stand-in for OkGo's Response (com.lzy.okgo.model), which no registry serves: what a callback
 * receives, holding the answer's body text (null when there was no answer at all). */
package com.lzy.okgo.model;

public class Response<T> {

    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
