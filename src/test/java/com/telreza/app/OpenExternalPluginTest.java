/*
 * Calls the OpenExternal plugin's open method through the bridge. One test has a browser
 * registered in Robolectric's package manager, and the other sends inputs that the plugin has to
 * refuse.
 */
package com.telreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class OpenExternalPluginTest extends BridgeTestCase {
    @Test public void opensUrlInTheAppThatHandlesIt() throws Exception {
        // An installed browser that views https links.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Both the activity and an ACTION_VIEW filter with the default category and the https
        // scheme are registered. Together they let an implicit https view intent resolve to this
        // browser, which the plugin checks for, as the unhandled-URL case shows.
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);

        JSONObject answer = call("OpenExternal", "open", new JSONObject().put("url", "https://example.org/a"));

        assertTrue(answer.getBoolean("success"));
        assertEquals("{\"success\":true,\"method\":\"intent\"}", answer.getJSONObject("data").toString());
        // The started intent is read from the application's shadow, not the activity's. It carries
        // FLAG_ACTIVITY_NEW_TASK, which the bitwise check tests without requiring any other flag.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/a", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void rejectsMissingEmptyAndUnhandledUrls() throws Exception {
        // A missing url key and an empty string get the same message.
        assertEquals("URL is required", error(call("OpenExternal", "open", new JSONObject())));
        assertEquals("URL is required", error(call("OpenExternal", "open", new JSONObject().put("url", ""))));
        assertEquals("No app found to handle URL: nothing://handles",
            error(call("OpenExternal", "open", new JSONObject().put("url", "nothing://handles"))));
        // None of the three refusals started an activity.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
