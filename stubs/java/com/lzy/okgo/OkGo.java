/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: the entry point that starts a POST
 * request. Every request goes through one shared OkHttpClient. When the Java system property
 * "okgo.baseUrl" (e.g. http://127.0.0.1:8765) is set, each request is sent to that base with the
 * URL's own path and query, whatever host the code names. */
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class OkGo {

    /** Name of the system property that redirects every request to another base URL. */
    public static final String BASE_URL_PROPERTY = "okgo.baseUrl";

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    /** The one client all requests share. */
    public static OkHttpClient client() {
        return CLIENT;
    }

    /**
     * The URL a request really goes to: the given one, or, when the base property is set, the base
     * with the given URL's path and query. Null when the URL can't be parsed.
     */
    public static HttpUrl target(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            return null;
        }
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.trim().isEmpty()) {
            return parsed;
        }
        HttpUrl baseUrl = HttpUrl.parse(base.trim());
        if (baseUrl == null) {
            return null;
        }
        String basePath = baseUrl.encodedPath();
        if (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        return baseUrl.newBuilder()
                .encodedPath(basePath + parsed.encodedPath())
                .encodedQuery(parsed.encodedQuery())
                .build();
    }
}
