package com.telreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startRegistersPluginsAndInstallsImageClient() {
        // The installed WebView is the device's state; Capacitor refuses versions below 55.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();

        for (String name : new String[] {"OpenExternal", "ForumWeb", "SiteGuardCookies", "SecureHttp"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        assertTrue(shadowOf(bridge.getWebView()).getWebViewClient() instanceof ForumImageWebViewClient);
        assertNotNull(AndroidSecureHttp.get());
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
