/*
 * Builds one process-wide pair of OkHttp clients that bypass any proxy, never follow redirects and
 * resolve host names only through DNS-over-HTTPS. A separate bootstrap client carries the DoH
 * queries and reaches each provider at pinned addresses. EncryptedDns tries the providers in turn
 * and keeps only public addresses. initialize must run before get; publicHttpsUrl screens URLs,
 * and request attaches the WebView's user agent and cookies.
 */
package com.telreza.app;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.dnsoverhttps.DnsOverHttps;

final class AndroidSecureHttp {
    private static final String DNS_TAG = "LspSecureDns";
    private static volatile AndroidSecureHttp instance;

    final OkHttpClient requests;
    final OkHttpClient images;
    private final String userAgent;

    private AndroidSecureHttp(Context context, String userAgent) {
        this.userAgent = userAgent;
        File cache = context.getCacheDir();
        // Carries only DoH queries. Its answers are cached in cacheDir/doh, and the 1.5 s connect
        // and 2.2 s call limits bound how long one provider can hold up a lookup before the next
        // is tried.
        OkHttpClient bootstrap =
            new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .followRedirects(false)
                .followSslRedirects(false)
                .cache(new Cache(new File(cache, "doh"), 1024 * 1024))
                .connectTimeout(1500, TimeUnit.MILLISECONDS)
                .callTimeout(2200, TimeUnit.MILLISECONDS)
                .build();
        // The secureHttp.dohProviders setting replaces the providers below with ones on this
        // machine: comma-separated entries of a DoH URL and its numeric bootstrap address.
        List<DnsOverHttps> localProviders = new ArrayList<>();
        String setting = System.getProperty("secureHttp.dohProviders", "");
        for (String entry : setting.isEmpty() ? new String[0] : setting.split(",")) {
            // Each entry is a URL, whitespace, then an address, and only the first address after
            // the URL is read. An empty property keeps the built-in list.
            String[] parts = entry.trim().split("\\s+");
            localProviders.add(provider(bootstrap, parts[0], parts[1]));
        }
        // Order matters: lookups begin at the first provider and reach later ones only when
        // earlier ones fail or return no public address.
        Dns encryptedDns =
            new EncryptedDns(
                !localProviders.isEmpty() ? localProviders : Arrays.asList(
                    provider(
                        bootstrap,
                        "https://cloudflare-dns.com/dns-query",
                        "1.1.1.1",
                        "1.0.0.1",
                        "2606:4700:4700::1111",
                        "2606:4700:4700::1001"
                    ),
                    provider(
                        bootstrap,
                        "https://dns.google/dns-query",
                        "8.8.8.8",
                        "8.8.4.4",
                        "2001:4860:4860::8888",
                        "2001:4860:4860::8844"
                    ),
                    provider(bootstrap, "https://doh.pub/dns-query", "1.12.12.12", "120.53.53.53")
                )
            );
        requests =
            new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .dns(encryptedDns)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build();
        // newBuilder shares the connection pool and keeps the DNS and redirect settings. It adds a
        // 24 MiB cache in cacheDir/forum-images and a 25 s limit per call.
        images =
            requests
                .newBuilder()
                .cache(new Cache(new File(cache, "forum-images"), 24L * 1024 * 1024))
                .callTimeout(25, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Later calls do nothing, so the first user agent stays. Keeping the application context stops
     * the singleton from holding the calling activity.
     */
    static synchronized void initialize(Context context, String userAgent) {
        if (instance == null) instance = new AndroidSecureHttp(context.getApplicationContext(), userAgent);
    }

    /**
     * Throws until initialize has succeeded, including when construction threw on an invalid
     * bootstrap address.
     */
    static AndroidSecureHttp get() {
        if (instance == null) throw new IllegalStateException("Secure HTTP is unavailable");
        return instance;
    }

    static HttpUrl publicHttpsUrl(String value) {
        // parse returns null for unparseable or non-HTTP URLs, and a URL without a port reports
        // 443. An IP host fails the name pattern, whose last label must be letters; a host ending
        // in .local fails the second pattern.
        HttpUrl url = HttpUrl.parse(value);
        // Only credential-free HTTPS on port 443 to a public-looking domain name is accepted.
        if (url == null
                || !url.isHttps()
                || url.port() != 443
                || !url.username().isEmpty()
                || !url.password().isEmpty()
                || !url.host().matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")
                || url.host().matches(".*\\.(?:localhost|local|internal|test|invalid)$")) {
            return null;
        }
        return url;
    }

    // Copies the WebView's current cookies for the URL onto each new request.
    Request.Builder request(HttpUrl url) {
        Request.Builder builder = new Request.Builder().url(url).header("User-Agent", userAgent);
        String cookies = CookieManager.getInstance().getCookie(url.toString());
        if (cookies != null && !cookies.isEmpty()) builder.header("Cookie", cookies);
        return builder;
    }

    private static DnsOverHttps provider(OkHttpClient bootstrap, String url, String... addresses) {
        // Numeric literals are parsed by getByName without a lookup. A bad one becomes
        // IllegalArgumentException, which aborts the constructor.
        List<InetAddress> endpoints = new ArrayList<>();
        for (String address : addresses) {
            try {
                endpoints.add(InetAddress.getByName(address));
            } catch (UnknownHostException error) {
                throw new IllegalArgumentException("Invalid DoH bootstrap address", error);
            }
        }
        // bootstrapDnsHosts pins the provider's own host name to these addresses, so reaching it
        // never uses system DNS.
        return new DnsOverHttps.Builder()
            .client(bootstrap)
            .url(HttpUrl.get(url))
            .bootstrapDnsHosts(endpoints)
            .build();
    }

    private static final class EncryptedDns implements Dns {
        private final List<DnsOverHttps> providers;
        private volatile int preferred;

        EncryptedDns(List<DnsOverHttps> providers) {
            this.providers = providers;
        }

        @Override public List<InetAddress> lookup(String host) throws UnknownHostException {
            // Example with three providers and preferred 2: indices 2, 0 and 1 are tried, each
            // once.
            int start = preferred;
            for (int offset = 0; offset < providers.size(); offset++) {
                int index = (start + offset) % providers.size();
                try {
                    List<InetAddress> addresses = new ArrayList<>();
                    for (InetAddress address : providers.get(index).lookup(host)) {
                        // A provider whose answers are all filtered out counts as failed, so the
                        // next one is asked.
                        if (isPublic(address)) addresses.add(address);
                    }
                    if (!addresses.isEmpty()) {
                        preferred = index;
                        Log.d(DNS_TAG, "Encrypted DNS lookup succeeded");
                        return addresses;
                    }
                } catch (UnknownHostException ignored) {
                    // Try the next resolver.
                }
            }
            throw new UnknownHostException("Encrypted DNS lookup failed");
        }

        private boolean isPublic(InetAddress address) {
            byte[] bytes = address.getAddress();
            return !(address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()
                || address.isMulticastAddress()
                || bytes.length == 16 && (bytes[0] & 0xFE) == 0xFC
                || bytes.length == 4 && bytes[0] == 100 && (bytes[1] & 0xC0) == 64);
        }
    }
}
