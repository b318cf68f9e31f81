/*
 * Sends cookie batches to the SiteGuardCookies plugin's store method and checks both its answers
 * and what the WebView's CookieManager ends up holding for the origin.
 */
package com.telreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SiteGuardCookiesPluginTest extends BridgeTestCase {
    private static final String ORIGIN = "https://forum-one.example";
    private static final String PENDING = "__Host-sg_pending=a1; Secure; HttpOnly; Path=/";

    private JSONObject store(String url, String... cookies) throws Exception {
        return call("SiteGuardCookies", "store",
            new JSONObject().put("url", url).put("cookies", new JSONArray(Arrays.asList(cookies))));
    }

    /**
     * The attributes may come in any case and order, and an empty batch also answers success.
     */
    @Test public void storesVerificationCookiesForTheOrigin() throws Exception {
        assertTrue(store(ORIGIN, PENDING, "__Host-sg_pass=b2; path=/; HttpOnly; secure").getBoolean("success"));
        assertEquals("__Host-sg_pending=a1; __Host-sg_pass=b2", CookieManager.getInstance().getCookie(ORIGIN + "/"));
        assertTrue(store(ORIGIN).getBoolean("success"));
    }

    /**
     * A batch is refused with the origin error when the url isn't a bare https origin, when the
     * cookies key is missing, or when it holds five copies of one cookie. Every refused batch
     * leaves the store empty, as the final null shows.
     */
    @Test public void rejectsBadOriginsAndWholeBatchesWithOneBadCookie() throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String origin : new String[] {ORIGIN + "/", ORIGIN + ":8443", "http://forum-one.example"}) {
            answers.add(store(origin, PENDING));
        }
        answers.add(call("SiteGuardCookies", "store", new JSONObject().put("url", ORIGIN)));
        answers.add(store(ORIGIN, PENDING, PENDING, PENDING, PENDING, PENDING));
        for (JSONObject answer : answers) assertEquals("Invalid verification cookie origin", error(answer));
        char[] tooLong = new char[2048];
        Arrays.fill(tooLong, 'x');
        // Each bad cookie breaks one rule: a Domain attribute, no Secure, no HttpOnly, a path
        // other than /, another cookie name, or a 2048-character value. Putting it after a valid
        // cookie shows that one bad entry fails the whole batch.
        for (String bad : new String[] {PENDING + "; Domain=forum-one.example", "__Host-sg_pass=b; HttpOnly; Path=/",
                "__Host-sg_pass=b; Secure; Path=/", "__Host-sg_pass=b; Secure; HttpOnly; Path=/forum",
                "__Host-other=c; Secure; HttpOnly; Path=/", "__Host-sg_pass=" + new String(tooLong) + "; Secure; HttpOnly; Path=/"}) {
            assertEquals(bad, "Invalid verification cookie attributes", error(store(ORIGIN, PENDING, bad)));
        }
        assertNull(CookieManager.getInstance().getCookie(ORIGIN + "/"));
    }
}
