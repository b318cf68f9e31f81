/*
 * Serves forum image attachments in the Capacitor WebView through the images client, so they use
 * encrypted DNS, its disk cache and the WebView's cookies; every other request goes to the
 * bridge's own handling. A failed or non-image fetch gets an empty 502 instead of a network load.
 */
package com.telreza.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class ForumImageWebViewClient extends BridgeWebViewClient {
    ForumImageWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override public WebResourceResponse shouldInterceptRequest(
        WebView view, WebResourceRequest request) {
        HttpUrl url = AndroidSecureHttp.publicHttpsUrl(request.getUrl().toString());
        // Main-frame loads, non-GET methods and URLs that publicHttpsUrl turns into null are left
        // to the bridge.
        if (request.isForMainFrame()
                || !"GET".equals(request.getMethod())
                || !isForumImage(url)) {
            return super.shouldInterceptRequest(view, request);
        }
        try {
            AndroidSecureHttp http = AndroidSecureHttp.get();
            Response response = http.images.newCall(http.request(url).build()).execute();
            ResponseBody body = response.body();
            MediaType type = body == null ? null : body.contentType();
            // A success of any non-image type, such as an HTML page, is closed and reported as
            // missing.
            if (!response.isSuccessful() || type == null || !"image".equals(type.type())) {
                response.close();
                return missing();
            }
            // The open body stream is handed to the WebView to read; the charset is null because
            // images are binary.
            return new WebResourceResponse(type.type() + "/" + type.subtype(), null, body.byteStream());
        } catch (IOException ignored) {
            return missing();
        }
    }

    private WebResourceResponse missing() {
        return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            502,
            "Image unavailable",
            Collections.emptyMap(),
            new ByteArrayInputStream(new byte[0])
        );
    }

    private static boolean isForumImage(HttpUrl url) {
        if (url == null) return false;
        String path = url.encodedPath();
        // Example: /data/attachment/forum/x/a.JPG matches, because the extension test ignores
        // case.
        return (path.startsWith("/data/attachment/forum/")
                || path.startsWith("/data/attachment/image/"))
            && path.matches("(?i).*\\.(?:jpe?g|png|gif|webp|avif|bmp)$");
    }
}
