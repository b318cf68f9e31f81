package com.telreza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as Android does and talks to the plugins the way the page's JavaScript
 * does: through the bridge's androidBridge interface, reading the answer the bridge sends back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
    /** The certificate that the forum and DoH stand-ins serve, signed by a CA that the app trusts. */
    protected static final HeldCertificate STAND_INS;

    static {
        // The app's clients read javax.net.ssl.trustStore once, when the first launch builds them,
        // so the stand-ins' CA is trusted before any test launches.
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        // The wildcard matches one label under .example, such as forum-one.example; a name like
        // a.b.example would fail the host check.
        STAND_INS = new HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName("*.example").build();
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            // Loading from null creates an empty store; setCertificateEntry throws on a store that
            // was never loaded.
            trusted.load(null, null);
            trusted.setCertificateEntry("stand-ins", ca.certificate());
            File file = File.createTempFile("stand-in-ca", ".p12");
            // The file must outlive every test, since the property below keeps pointing at it for
            // the whole run.
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trusted.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    protected MainActivity activity;
    protected WebView webView;
    private int calls;

    @Before public void launch() {
        // The installed WebView is the device's state; Capacitor refuses versions below 55.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a plugin call and returns its callback id without waiting for the answer. */
    protected String send(String plugin, String method, JSONObject options) throws Exception {
        // Ids run call1, call2 and so on; JUnit builds a new instance per test, so each test
        // starts again at call1.
        String id = "call" + ++calls;
        JSONObject message = new JSONObject()
            .put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options);
        Object entry = shadowOf(webView).getJavascriptInterface("androidBridge");
        entry.getClass().getMethod("postMessage", String.class).invoke(entry, message.toString());
        return id;
    }

    /** The message that the bridge handed to window.Capacitor.fromNative for this call. */
    protected JSONObject answer(String id) throws Exception {
        String script = await(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            // The id is matched with its quotes, so waiting for call1 doesn't take the answer to
            // call10.
            return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        // Keeps the argument of fromNative(...), the text between the first '(' and the last ')'.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    protected static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    /** Runs the main looper until the plugin's thread has produced a value. */
    protected static <T> T await(Callable<T> value) throws Exception {
        // Polls every 10 ms for at most 10 s; each round runs what the plugin posted to the main
        // looper.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) return result;
        }
        throw new AssertionError("timed out");
    }

    /** The activity that the last plugin call started for a result. */
    protected Intent startedForResult() throws Exception {
        return await(() -> {
            // Each read takes the entry off the list, so a later call sees the next started
            // activity.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            return started == null ? null : started.intent;
        });
    }

    /** A request as the WebView engine hands it to a WebViewClient. */
    protected static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    protected JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return answer(send(plugin, method, options));
    }
}
