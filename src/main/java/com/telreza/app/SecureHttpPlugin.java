/*
 * Runs GET or POST requests from the web layer through a native HTTP client, with a fixed set of
 * allowed POST paths and size limits on both request and response bodies. `request` validates the
 * call, builds an OkHttp request from the shared client in `AndroidSecureHttp`, and enqueues it
 * with per-call timeouts. The callback reads the body and copies any Set-Cookie headers into the
 * WebView cookie store before resolving. A cookie store failure rejects the call even though the
 * body was already read.
 */
package com.telreza.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

@CapacitorPlugin(name = "SecureHttp")
public class SecureHttpPlugin extends Plugin {
    /**
     * Request bodies may be at most 1 << 20 = 1,048,576 bytes, and responses at most 12L << 20 =
     * 12,582,912 bytes.
     */
    private static final int MAX_REQUEST = 1 << 20;
    private static final long MAX_RESPONSE = 12L << 20;
    private static final Set<String> POST_PATHS = new HashSet<>(
        Arrays.asList("/api/mobile/index.php", "/__site_guard/verify"));

    @PluginMethod
    public void request(final PluginCall call) {
        // A null result here means the URL was refused, and the combined check below then rejects
        // the call.
        final HttpUrl parsed = AndroidSecureHttp.publicHttpsUrl(call.getString("url", ""));
        String method = call.getString("method", "GET");
        byte[] body = call.getString("data", "").getBytes(StandardCharsets.UTF_8);
        boolean isPost = "POST".equals(method);
        // The method match is case-sensitive, so "post" is refused. POST must target one of
        // `POST_PATHS` with at most `MAX_REQUEST` bytes, and GET must carry no data. The empty
        // default for "data" keeps a plain GET valid.
        if (parsed == null || !("GET".equals(method) || isPost)
            || (isPost && (!POST_PATHS.contains(parsed.encodedPath()) || body.length > MAX_REQUEST))
            || (!isPost && body.length != 0)) {
            call.reject("不支持的请求地址或方法");
            return;
        }
        try {
            AndroidSecureHttp secure = AndroidSecureHttp.get();
            // These forum-related paths get a Referer pointing at the site root of the same host.
            Request.Builder builder = secure.request(parsed).header("Cache-Control", "no-cache");
            if (isForumPath(parsed.encodedPath())) {
                builder.header("Referer", "https://" + parsed.host() + "/");
            }
            if (isPost) {
                // The verify endpoint takes JSON and the mobile index takes a form-encoded body.
                builder.post(RequestBody.create(body, MediaType.get(
                    "/__site_guard/verify".equals(parsed.encodedPath()) ? "application/json" : "application/x-www-form-urlencoded")));
            }
            // Timeouts are clamped by `limit`, so 500 becomes 1000 and 60000 becomes 35000. The
            // call timeout is the read timeout but never below 7500 ms, so readTimeout 5000 gives
            // 7500 and 15000 gives 15000.
            int connectTimeout = limit(call.getInt("connectTimeout", 7000));
            int readTimeout = limit(call.getInt("readTimeout", 15000));
            OkHttpClient client = secure.requests.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .callTimeout(Math.max(7500, readTimeout), TimeUnit.MILLISECONDS)
                .build();
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call ignored, IOException error) {
                    // Failures reported after enqueue arrive here, on an OkHttp thread, not in the
                    // outer catch.
                    call.reject("安全网络请求失败", error);
                }

                @Override
                public void onResponse(Call ignored, Response response) {
                    // The try-with-resources closes the response on every path, including the
                    // size-limit throw.
                    try (Response safeResponse = response) {
                        JSObject result = new JSObject();
                        JSObject headers = new JSObject();
                        // Only Location and Retry-After are passed back, and either may be null.
                        headers.put("location", safeResponse.header("Location"));
                        headers.put("retry-after", safeResponse.header("Retry-After"));
                        result.put("status", safeResponse.code());
                        // This is the URL of the request that produced this response, which can
                        // differ from the input if redirects were followed.
                        result.put("url", safeResponse.request().url().toString());
                        result.put("headers", headers);
                        ResponseBody responseBody = safeResponse.body();
                        // Buffering one byte past the limit reveals an oversized body
                        if (responseBody != null && responseBody.source().request(MAX_RESPONSE + 1)) {
                            throw new IOException("论坛响应过大");
                        }
                        result.put("data", responseBody == null ? "" : responseBody.string());
                        // Cookies are stored under the originally requested URL, not the final
                        // response URL.
                        saveCookies(parsed, safeResponse.headers("Set-Cookie"));
                        call.resolve(result);
                    } catch (IOException error) {
                        call.reject("无法读取服务器响应", error);
                    }
                }
            });
        } catch (IllegalArgumentException | IllegalStateException error) {
            call.reject("无法开始安全网络请求", error);
        }
    }

    /**
     * Keeps any timeout within 1000 to 35000 ms inclusive.
     */
    private static int limit(int value) {
        return Math.min(35000, Math.max(1000, value));
    }

    private static boolean isForumPath(String path) {
        return POST_PATHS.contains(path)
            || "/forum.php".equals(path)
            || "/search.php".equals(path)
            || "/__site_guard/challenge".equals(path);
    }

    // Hands the cookies to the WebView store on the main thread and waits until all are applied
    private static void saveCookies(HttpUrl url, List<String> values) throws IOException {
        if (values.isEmpty()) {
            return;
        }
        CookieManager cookies = CookieManager.getInstance();
        // The latch counts every cookie's callback whether or not that cookie was accepted.
        CountDownLatch latch = new CountDownLatch(values.size());
        // The `setCookie` callbacks are delivered through a Looper, so the calls are posted to the
        // main looper while this OkHttp thread blocks on the latch.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (String value : values) {
                cookies.setCookie(url.toString(), value, accepted ->
                    latch.countDown());
            }
        });
        try {
            // If not all callbacks arrive within 3 seconds, an IOException is thrown, and
            // `onResponse` turns it into a rejection.
            if (!latch.await(3, TimeUnit.SECONDS)) {
                throw new IOException("Cookie update timed out");
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag before converting the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Cookie update interrupted", error);
        }
        cookies.flush();
    }
}
