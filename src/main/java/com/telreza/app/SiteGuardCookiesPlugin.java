/*
 * Stores up to four site-guard verification cookies in the WebView cookie store for one exact
 * HTTPS origin. `store` first checks the origin and every cookie string, and rejects the whole
 * call before anything is written. It then sets each cookie on the UI thread and settles the call
 * once all callbacks have run.
 */
package com.telreza.app;

import android.webkit.CookieManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@CapacitorPlugin(name = "SiteGuardCookies")
public class SiteGuardCookiesPlugin extends Plugin {
    private static boolean isHttpsOrigin(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equals(uri.getScheme())
                && host != null
                && host.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]*")
                && uri.getPort() == -1
                && value.equals("https://" + host);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    @PluginMethod
    public void store(final PluginCall call) {
        final String url = call.getString("url", "");
        final JSArray input = call.getArray("cookies", null);
        // At most four cookies per call, and a missing array is refused.
        if (!isHttpsOrigin(url) || input == null || input.length() > 4) {
            call.reject("Invalid verification cookie origin");
            return;
        }

        int count = input.length();
        final String[] values = new String[count];
        for (int index = 0; index < count; index++) {
            String value = input.optString(index, "").trim();
            // Each cookie must be named `__Host-sg_pending` or `__Host-sg_pass`, be no longer than
            // 2048 characters and contain no line breaks. It must carry Secure, HttpOnly and
            // Path=/ and no Domain attribute, matched case-insensitively.
            if (value.length() > 2048
                || !value.matches("^__Host-sg_(pending|pass)=[^\\r\\n]*$")
                || value.matches("(?is).*;\\s*domain\\s*=.*")
                || !value.matches("(?is).*;\\s*secure(?:;|$).*")
                || !value.matches("(?is).*;\\s*httponly(?:;|$).*")
                || !value.matches("(?is).*;\\s*path=/(?:;|$).*")) {
                call.reject("Invalid verification cookie attributes");
                return;
            }
            values[index] = value;
        }
        // An empty array resolves without touching the cookie store.
        if (count == 0) {
            call.resolve();
            return;
        }

        getActivity().runOnUiThread(() -> {
            final CookieManager cookies = CookieManager.getInstance();
            final AtomicInteger remaining = new AtomicInteger(values.length);
            final AtomicBoolean failed = new AtomicBoolean(false);
            for (String value : values) {
                // Each callback decrements the shared counter, and only the last one flushes and
                // settles the call. If any cookie was refused, the call is rejected, but cookies
                // that were accepted remain stored.
                cookies.setCookie(url, value, accepted -> {
                    if (!Boolean.TRUE.equals(accepted)) {
                        failed.set(true);
                    }
                    if (remaining.decrementAndGet() != 0) {
                        return;
                    }
                    cookies.flush();
                    if (failed.get()) {
                        call.reject("Could not store verification cookie");
                    } else {
                        call.resolve();
                    }
                });
            }
        });
    }
}
