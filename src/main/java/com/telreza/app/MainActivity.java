/*
 * Capacitor entry activity. It registers the custom plugins before super.onCreate builds the
 * bridge. It then starts the secure HTTP clients with the bridge WebView's user agent and swaps in
 * the image-intercepting WebView client.
 */
package com.telreza.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OpenExternalPlugin.class);
        registerPlugin(ForumWebPlugin.class);
        registerPlugin(SiteGuardCookiesPlugin.class);
        registerPlugin(SecureHttpPlugin.class);
        super.onCreate(savedInstanceState);
        AndroidSecureHttp.initialize(this, getBridge().getWebView().getSettings().getUserAgentString());
        // Forum image attachments are fetched through the secure HTTP client.
        getBridge().setWebViewClient(new ForumImageWebViewClient(getBridge()));
    }
}
