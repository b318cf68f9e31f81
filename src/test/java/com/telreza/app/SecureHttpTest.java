package com.telreza.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.DnsOverHttpsServer;

/**
 * Jobs 6 and 7 against the stand-ins: the forum on 198.18.0.10:443 and the DoH providers that the
 * pom's secureHttp.dohProviders names. The first of those (port 8053) is left down.
 */
public class SecureHttpTest extends BridgeTestCase {
    private static final String FORUM = "https://forum-one.example";
    private final MockWebServer forum = new MockWebServer();
    private InetAddress forumAddress;
    private DnsOverHttpsServer second;
    private DnsOverHttpsServer third;

    @Before public void startStandIns() throws Exception {
        forumAddress = InetAddress.getByName("198.18.0.10");
        // The second provider answers forum-one only with a private address; the third doesn't hold
        // forum-three.
        second = new DnsOverHttpsServer(Map.of(
            "forum-one.example", List.of(InetAddress.getByName("10.0.0.5")), "forum-three.example", List.of(forumAddress)));
        third = new DnsOverHttpsServer(Map.of(
            "forum-one.example", List.of(forumAddress), "forum-two.example", List.of(forumAddress)));
        // All three servers present STAND_INS, whose CA BridgeTestCase placed in the JVM trust
        // store before launch, so the app's clients accept them without any further setup.
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(STAND_INS).build();
        for (MockWebServer server : List.of(forum, second.server, third.server)) {
            server.useHttps(tls.sslSocketFactory(), false);
        }
        // Binding port 443 lets https URLs without a port reach this server once the host resolves
        // to its address.
        forum.start(forumAddress, 443);
        // 8054 and 8055 are the ports of the second and third providers.
        second.server.start(InetAddress.getByName("127.0.0.1"), 8054);
        third.server.start(InetAddress.getByName("127.0.0.1"), 8055);
    }

    @After public void stopStandIns() throws Exception {
        for (MockWebServer server : List.of(forum, second.server, third.server)) server.shutdown();
    }

    /** The next request that reached the forum; fails rather than waits when none came. */
    private RecordedRequest sent() throws Exception {
        // With a timeout, takeRequest returns null instead of blocking, and the assertion turns
        // that into a readable failure.
        RecordedRequest request = forum.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("the forum got no request", request);
        return request;
    }

    /**
     * data is added only when given, so a null body leaves the key absent rather than set to null.
     */
    private JSONObject fetch(String url, String method, String data) throws Exception {
        JSONObject options = new JSONObject().put("url", url).put("method", method);
        return call("SecureHttp", "request", data == null ? options : options.put("data", data));
    }

    /**
     * The GET must carry the WebView's cookie for the origin, the WebView's user agent,
     * Cache-Control no-cache and the origin root as Referer. The answer repeats the status, final
     * URL and body, with header names lowercased. The response's Set-Cookie is written back, so
     * the store ends up holding both cookies.
     */
    @Test public void getSendsWebViewCookiesAndSavesTheForumsCookies() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(FORUM, "auth=a1; Secure; Path=/");
        forum.enqueue(new MockResponse().setBody("<p>guide</p>").setHeader("Retry-After", "120")
            .addHeader("Set-Cookie", "sid=s1; Secure; Path=/"));

        JSONObject answer = fetch(FORUM + "/forum.php?mod=guide", "GET", null).getJSONObject("data");

        assertEquals(200, answer.getInt("status"));
        assertEquals(FORUM + "/forum.php?mod=guide", answer.getString("url"));
        assertEquals("<p>guide</p>", answer.getString("data"));
        assertEquals("120", answer.getJSONObject("headers").getString("retry-after"));
        RecordedRequest sent = sent();
        assertEquals("auth=a1", sent.getHeader("Cookie"));
        assertEquals(webView.getSettings().getUserAgentString(), sent.getHeader("User-Agent"));
        assertEquals("no-cache", sent.getHeader("Cache-Control"));
        assertEquals(FORUM + "/", sent.getHeader("Referer"));
        assertEquals("auth=a1; sid=s1", cookies.getCookie(FORUM));
    }

    /**
     * call waits for each answer before returning, so the two POSTs reach the forum in call order
     * and sent() returns them in that order. The login endpoint's body is sent as a form and the
     * site-guard verify body as JSON.
     */
    @Test public void postsFormsAndVerificationJson() throws Exception {
        forum.enqueue(new MockResponse());
        forum.enqueue(new MockResponse());
        fetch(FORUM + "/api/mobile/index.php?module=login", "POST", "user=a&pass=%E4");
        fetch(FORUM + "/__site_guard/verify", "POST", "{\"token\":\"t\"}");

        RecordedRequest form = sent();
        assertEquals("application/x-www-form-urlencoded", form.getHeader("Content-Type"));
        // The body is passed on byte for byte: "%E4" stays percent-encoded and is not decoded.
        assertEquals("user=a&pass=%E4", form.getBody().readUtf8());
        RecordedRequest json = sent();
        assertEquals("application/json", json.getHeader("Content-Type"));
        assertEquals("{\"token\":\"t\"}", json.getBody().readUtf8());
    }

    /**
     * The 302 reaches the page as its own status with a lowercase location header. A request count
     * of one shows that the client did not follow it.
     */
    @Test public void redirectIsAnsweredNotFollowed() throws Exception {
        forum.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/forum.php"));

        JSONObject answer = fetch(FORUM + "/member.php?mod=logging", "GET", null).getJSONObject("data");

        assertEquals(302, answer.getInt("status"));
        assertEquals("/forum.php", answer.getJSONObject("headers").getString("location"));
        assertNull("no Referer off the forum paths", sent().getHeader("Referer"));
        assertEquals(1, forum.getRequestCount());
    }

    /**
     * Every row breaks one rule and gets the same message: http, a port, user info, the .test and
     * .local suffixes, a literal IP, a lowercase method, PUT, a body on GET, a POST to /forum.php,
     * and an oversized body. That last body is 524,289 characters of two UTF-8 bytes each,
     * 1,048,578 bytes, two past 1 MiB. A forum count of zero shows that refusal happens before any
     * connection.
     */
    @Test public void refusesUrlsMethodsAndBodiesOutsideTheRules() throws Exception {
        String[][] refused = {
            {"http://forum-one.example/forum.php", "GET", null}, {FORUM + ":8443/forum.php", "GET", null},
            {"https://u:p@forum-one.example/forum.php", "GET", null}, {"https://forum.test/forum.php", "GET", null},
            {"https://forum.local/forum.php", "GET", null}, {"https://198.18.0.10/forum.php", "GET", null},
            {FORUM + "/forum.php", "get", null}, {FORUM + "/forum.php", "PUT", null}, {FORUM + "/forum.php", "GET", "x"},
            {FORUM + "/forum.php", "POST", "x"},
            // Half a MiB of characters, but over 1 MiB in UTF-8.
            {FORUM + "/api/mobile/index.php", "POST", "é".repeat(1 << 19) + "é"}};
        for (String[] request : refused) {
            assertEquals(request[0] + " " + request[1], "不支持的请求地址或方法", error(fetch(request[0], request[1], request[2])));
        }
        assertEquals(0, forum.getRequestCount());
    }

    /**
     * A body of 12 MiB plus one byte, 12,582,913 bytes, fails the read with the generic read
     * error. The null afterwards shows that no forum cookie from that response ended up stored.
     */
    @Test public void refusesResponsesOver12MiBAndKeepsTheirCookies() throws Exception {
        forum.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=s1; Secure; Path=/")
            .setBody(new Buffer().write(new byte[(12 << 20) + 1])));

        assertEquals("无法读取服务器响应", error(fetch(FORUM + "/forum.php", "GET", null)));
        assertNull(CookieManager.getInstance().getCookie(FORUM));
    }

    @Test public void encryptedDnsRotatesOverProvidersAndTakesOnlyPublicAnswers() throws Exception {
        // The resolver is taken from the app's shared request client, so its rotation position
        // carries from one lookup to the next within this test.
        Dns dns = AndroidSecureHttp.get().requests.dns();
        // Whichever provider it starts from, only the third answers forum-one publicly.
        assertEquals(List.of(forumAddress), dns.lookup("forum-one.example"));
        // Taking the second provider's count before and after the forum-two lookup shows where the
        // rotation resumes.
        int asked = second.server.getRequestCount();
        assertEquals(List.of(forumAddress), dns.lookup("forum-two.example"));
        assertEquals("the next lookup starts from the third", asked, second.server.getRequestCount());
        // The third holds no forum-three and the first is down, so the second answers.
        assertEquals(List.of(forumAddress), dns.lookup("forum-three.example"));
        // Starting from the second, its private answer is passed over for the third.
        asked = third.server.getRequestCount();
        assertEquals(List.of(forumAddress), dns.lookup("forum-one.example"));
        assertTrue(third.server.getRequestCount() > asked);

        // No provider holds nowhere.example, so the request fails at resolution with the plugin's
        // generic network error.
        assertEquals("安全网络请求失败", error(fetch("https://nowhere.example/forum.php", "GET", null)));
    }

    /**
     * Only GET subresource requests under /data/attachment/ are fetched through the secure client,
     * with the WebView's cookie. A PNG is passed through unchanged, while an HTML reply and a 404
     * each become an empty 502 response. Anything else gets null, so the WebView handles it
     * itself. The forum's count of three matches the three intercepted fetches.
     */
    @Test public void forumImagesComeThroughTheImageClient() throws Exception {
        CookieManager.getInstance().setCookie(FORUM, "auth=a1; Secure; Path=/");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        forum.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody("png bytes"));
        forum.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<p>login</p>"));
        forum.enqueue(new MockResponse().setResponseCode(404).setHeader("Content-Type", "image/png"));

        WebResourceResponse image = client.shouldInterceptRequest(webView, request(FORUM + "/data/attachment/forum/1/a.png", false, "GET"));
        assertEquals("image/png", image.getMimeType());
        assertEquals("png bytes", new String(image.getData().readAllBytes(), UTF_8));
        assertEquals("auth=a1", sent().getHeader("Cookie"));
        for (String name : new String[] {"b.jpg", "c.gif"}) {
            WebResourceResponse missing = client.shouldInterceptRequest(webView, request(FORUM + "/data/attachment/image/" + name, false, "GET"));
            assertEquals(502, missing.getStatusCode());
            assertEquals("Image unavailable", missing.getReasonPhrase());
            // A read() result of -1 means the response body is empty.
            assertEquals(-1, missing.getData().read());
        }
        // Main-frame, non-GET and other requests go to Capacitor, which leaves other hosts alone.
        for (WebResourceRequest other : new WebResourceRequest[] {
                request(FORUM + "/data/attachment/forum/a.png", true, "GET"),
                request(FORUM + "/data/attachment/forum/a.png", false, "POST"),
                request(FORUM + "/static/image/a.png", false, "GET")}) {
            assertNull(client.shouldInterceptRequest(webView, other));
        }
        assertEquals(3, forum.getRequestCount());
    }
}
