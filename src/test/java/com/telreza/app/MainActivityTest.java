/*
 * Checks a single launch of MainActivity: all four plugins are registered by name, the WebView's
 * client is ForumImageWebViewClient, the AndroidSecureHttp singleton exists, and the WebView has
 * loaded the bridge's app URL.
 */
package com.telreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {
    @Test public void startRegistersPluginsAndInstallsImageClient() {
        Bridge bridge = activity.getBridge();
        for (String name : new String[] {"OpenExternal", "ForumWeb", "SiteGuardCookies", "SecureHttp"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        assertTrue(shadowOf(webView).getWebViewClient() instanceof ForumImageWebViewClient);
        assertNotNull(AndroidSecureHttp.get());
        assertEquals(bridge.getAppUrl(), shadowOf(webView).getLastLoadedUrl());
    }
}
