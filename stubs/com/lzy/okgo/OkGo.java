// Small stand-in for the OkGo HTTP library (com.lzy.okgo), written for this app over OkHttp.
// Called members only.
package com.lzy.okgo;

import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class OkGo {

    private static final OkGo INSTANCE = new OkGo();

    // Headers sent with every request made after they were added; the latest value per key wins.
    private final Map<String, String> commonHeaders = new LinkedHashMap<>();
    private OkHttpClient client;

    private OkGo() {
    }

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public OkGo addCommonHeaders(HttpHeaders headers) {
        synchronized (commonHeaders) {
            commonHeaders.putAll(headers.getHeaders());
        }
        return this;
    }

    /** A copy of the common headers as they are now. */
    public Map<String, String> getCommonHeaders() {
        synchronized (commonHeaders) {
            return new LinkedHashMap<>(commonHeaders);
        }
    }

    /** The one shared client, built on first use (so trust settings made before the first request apply). */
    public synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
